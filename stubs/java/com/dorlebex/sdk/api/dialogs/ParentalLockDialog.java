/*
 * Stand-in for com.dorlebex.sdk.api.dialogs.ParentalLockDialog, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.FrameLayout;

/**
 * The parental lock question. Here it shows an empty panel of the given size; the lock cannot be
 * answered, so closing the dialog reports it as still locked.
 */
public class ParentalLockDialog extends Dialog {

    private ParentalLockResultCallback callback;

    public ParentalLockDialog(Context context, boolean fromContentClick, int[] size) {
        super(context);
        setContentView(new FrameLayout(context), new FrameLayout.LayoutParams(size[0], size[1]));
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * A dialog needs a live activity to show in.
     */
    public static boolean canShowDialog(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    public void setParentalLockCallback(ParentalLockResultCallback callback) {
        this.callback = callback;
    }

    public interface ParentalLockResultCallback {

        void onResult(boolean isUnlocked);
    }
}
