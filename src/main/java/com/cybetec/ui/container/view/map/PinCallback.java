/*
 * Notifies a map view that a pin image load has updated.
 */
package com.cybetec.ui.container.view.map;

public interface PinCallback {
    void onPinUpdate();
}
