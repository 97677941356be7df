/*
 * Content contract: load using a CreationMonitor and BackgroundThread, delete the content, and
 * report whether it is static.
 */
package com.cybetec.ui.container.interfaces;

import com.cybetec.ui.CreationMonitor;
import com.cybetec.util.thread.BackgroundThread;

public interface ILoadContent {
    void loadContent(CreationMonitor monitor, BackgroundThread backgroundThread);
    void deleteContent();
    boolean isStaticContent();
}
