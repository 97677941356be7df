/*
 * Three no-argument lifecycle callbacks: resume, pause and delete.
 */
package com.cybetec.ui.container.interfaces;

public interface ILifeCycle {
    void onResume();
    void onPause();
    void onDelete();
}
