/*
 * Single callback that receives an updated GMPlugIn instance.
 */
package com.cybetec.ui.container.interfaces;

import com.cybetec.plugin.GMPlugIn;

public interface IPlugInUpdated {

    void onPlugInUpdated(GMPlugIn plugIn);
}
