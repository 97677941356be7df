/*
 * Stand-in for com.dorlebex.sdk.api.PanelView, part of the ad SDK that the tree lacks and no
 * registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api;

import android.content.Context;
import android.widget.FrameLayout;

import com.dorlebex.sdk.api.interfaces.IOnPanelViewEventListener;

/**
 * The sliding ad panel. No ad is served here, so the panel stays empty and never reports
 * itself ready; expanding it only tells the listener.
 */
public class PanelView extends FrameLayout {

    public static final String TAG = PanelView.class.getSimpleName();

    private IOnPanelViewEventListener listener;

    public PanelView(Context context) {
        super(context);
    }

    public void setOnPanelViewEventListener(IOnPanelViewEventListener listener) {
        this.listener = listener;
    }

    public void expandPanelView() {
        if (listener != null) {
            listener.onPanelViewExpanded();
        }
    }
}
