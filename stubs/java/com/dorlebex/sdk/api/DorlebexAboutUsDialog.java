/*
 * Stand-in for com.dorlebex.sdk.api.DorlebexAboutUsDialog, part of the ad SDK that the tree lacks
 * and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.FrameLayout;

import com.dorlebex.sdk.api.general.BaseDialog;

/**
 * The "about" dialog. Here it shows an empty panel and tells its listener when it closes.
 */
public class DorlebexAboutUsDialog extends BaseDialog {

    private OnAboutUsViewEventListener eventListener;

    public DorlebexAboutUsDialog(Context context) {
        super(context);
        setContentView(new FrameLayout(context));
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (eventListener != null) {
                    eventListener.onCloseEvent();
                }
            }
        });
    }

    public void setEventListener(OnAboutUsViewEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public interface OnAboutUsViewEventListener {

        void onCloseEvent();
    }
}
