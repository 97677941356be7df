/*
 * Wraps an Android Dialog that finds its host Activity, can only be shown through openDialog, and
 * can force sensor rotation while open. It can also put the Activity's earlier orientation back
 * when closed. The restoreOrientation flag, set only by the three-argument constructor, makes
 * openDialog save the current orientation and closeDialog reapply it. When the content passed to
 * setContentView is a ViewGroup, a hidden child view relays its View callbacks to empty protected
 * hooks for subclasses. openDialog stamps shownAt, which getTotalDisplayDuration later reads.
 */
package com.dorlebex.sdk.api.general;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorlebex.sdk.api.general.utils.Logger;

@SuppressWarnings("unused")
public class BaseDialog extends Dialog {
    /**
     * Stays null when the context is neither an Activity nor a ContextWrapper whose direct base
     * context is one; openDialog, closeDialog and the orientation methods then do nothing.
     */
    public Activity activity;
    protected boolean ready;
    /**
     * Holds a Configuration orientation constant once saved; the starting value -1 matches no case
     * in restoreUserOriginalOrientation, so restoring before any save changes nothing.
     */
    protected int savedOrientation = -1;
    private final String logTag = BaseDialog.class.getSimpleName();
    /**
     * Epoch milliseconds of the last openDialog call; zero until then.
     */
    private long shownAt;
    private boolean restoreOrientation;

    /**
     * Unwraps a single ContextWrapper level only, so a wrapper around another wrapper around an
     * Activity leaves activity null.
     */
    public BaseDialog(Context context) {
        super(context);
        if (context != null) {
            if (context instanceof Activity) {
                this.activity = (Activity) context;
            } else if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
                if (context instanceof Activity)
                    this.activity = (Activity) context;
            }
        }
    }

    /**
     * Same Activity lookup as the one-argument constructor, with a theme resource handed to
     * Dialog; restoreOrientation stays false.
     */
    public BaseDialog(Context context, int theme) {
        super(context, theme);
        if (context != null) {
            if (context instanceof Activity) {
                this.activity = (Activity) context;
            } else if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
                if (context instanceof Activity)
                    this.activity = (Activity) context;
            }
        }
    }

    /**
     * The only constructor that sets restoreOrientation.
     */
    public BaseDialog(Context context, int theme, boolean restoreOrientation) {
        super(context, theme);
        this.restoreOrientation = restoreOrientation;
        if (context != null) {
            if (context instanceof Activity) {
                this.activity = (Activity) context;
            } else if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
                if (context instanceof Activity)
                    this.activity = (Activity) context;
            }
        }
    }

    /**
     * The hidden helper view forwards configuration, layout, visibility and focus callbacks to the
     * hook methods below. Content that is not a ViewGroup gets no such callbacks.
     */
    private void attachStateView(View v) {
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).addView(new DialogStateView(getContext()));
        }
    }

    /**
     * These hooks are empty here and are called only by DialogStateView, so overriding them has an
     * effect only after setContentView received a ViewGroup.
     */
    protected void onViewVisibilityChanged(int visibility) {

    }

    protected void onWindowVisibilityChanged2(boolean isVisible) {

    }

    /**
     * Receives true for every orientation other than landscape, including undefined.
     */
    protected void onOrientationChanged(boolean isPortrait) {

    }

    protected void onWindowFocus(boolean hasFocus) {

    }

    protected void onShownChanged(boolean isShowing) {

    }

    /**
     * Called only when the helper's layout bounds changed; the argument is true when the resource
     * configuration is landscape.
     */
    protected void onLayoutReady(boolean landscape) {

    }

    /**
     * The orientation is restored before dismissing; if the Activity is missing or finishing, the
     * dialog is neither dismissed nor changed.
     */
    public void closeDialog() {
        if (activity != null && !activity.isFinishing()) {
            if (restoreOrientation)
                restoreUserOriginalOrientation();
            this.dismiss();
        }
    }

    /**
     * Returns false in this class; a subclass must override it to report that it can open.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean getIsCanOpen() {
        return false;
    }

    public int getTotalDisplayDuration() {
        // Whole seconds since the last openDialog, truncated: 2500 ms elapsed gives 2; before any
        // open it counts from the epoch, because shownAt is zero.
        return (int) ((System.currentTimeMillis() - shownAt) / 1000);
    }

    public void openDialog() {
        if (activity != null && !activity.isFinishing()) {
            // Show the window unfocusable first so it takes over the activity's system UI visibility
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Copies the Activity's system UI visibility flags onto the dialog's decor view before
            // showing, so bars the Activity hides stay hidden.
            getWindow().getDecorView()
                    .setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());

            shownAt = System.currentTimeMillis();
            // Calls Dialog.show directly, because this class's own show override refuses to
            // display.
            super.show();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            // The window is already attached, so the cleared flag reaches it only through
            // updateViewLayout.
            windowManager.updateViewLayout(getWindow().getDecorView(), getWindow().getAttributes());
            if (restoreOrientation) {
                // The orientation is saved before SCREEN_ORIENTATION_SENSOR replaces it, so
                // closeDialog can return to it.
                saveUserOriginalOrientation();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    public void restoreUserOriginalOrientation() {
        if (activity != null && !activity.isFinishing()) {
            // Maps the saved configuration orientation to a sensor variant that still rotates
            // within that axis; for example, saved portrait becomes sensor portrait, and undefined
            // becomes full sensor.
            switch (savedOrientation) {
                case Configuration.ORIENTATION_UNDEFINED:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        }
    }

    public void saveUserOriginalOrientation() {
        if (activity != null && !activity.isFinishing()) {
            // Reads the current configuration orientation, not the Activity's requested
            // orientation.
            savedOrientation = activity.getResources().getConfiguration().orientation;
        }
    }

    /**
     * Only these two View overloads attach the helper view; a layout set by resource ID gets no
     * callbacks.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        attachStateView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        attachStateView(view);
    }

    /**
     * Throws and catches its own exception only to log the message pointing callers to openDialog;
     * nothing is shown.
     */
    @Override
    public void show() {
        try {
            throw new ShowNotSupportedException();
        } catch (Exception e) {
            Logger.error(logTag, "Error when trying to open dialog: " + e.getMessage());
        }
    }

    /**
     * Added as the last child of the content, so it lives in the dialog's window and receives that
     * window's configuration, layout, focus and visibility callbacks.
     */
    private class DialogStateView extends View {

        public DialogStateView(Context context) {
            super(context);
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            boolean isPortrait;
            // Only landscape counts as not portrait; every other orientation value is reported as
            // portrait.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                isPortrait = false;
            else
                isPortrait = true;
            onOrientationChanged(isPortrait);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (changed)
                onLayoutReady(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            onViewVisibilityChanged(visibility);
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            onWindowFocus(hasWindowFocus);
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);

            // VISIBLE maps to true and GONE or INVISIBLE to false; onShownChanged fires on every
            // call and is true only for VISIBLE.
            if (visibility == View.VISIBLE)
                onWindowVisibilityChanged2(true);
            else if (visibility == View.GONE || visibility == View.INVISIBLE) {
                onWindowVisibilityChanged2(false);
            }
            onShownChanged(visibility == View.VISIBLE);
        }

    }

    /**
     * Carries a fixed message through getMessage, which show logs.
     */
    private class ShowNotSupportedException extends java.lang.Exception {
        @Override
        public String getMessage() {
            return "Don't use the show() method\nUse openDialog() instead!";
        }
    }
}
