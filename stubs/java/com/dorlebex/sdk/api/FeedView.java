/*
 * Stand-in for com.dorlebex.sdk.api.FeedView, part of the ad SDK that the tree lacks and no
 * registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api;

import android.content.Context;

import com.dorlebex.sdk.api.interfaces.IOnFeedViewEventListener;

import org.json.JSONObject;

/**
 * Holds the feed's state for its listeners and callbacks: the stored feed properties, the tag
 * naming which dialog shows the feed (FeedDialog.TAG or FamilyFeedDialog.TAG), and the two
 * dialogs.
 */
class FeedView {

    /** Key of the feed properties in the properties table and in the properties themselves. */
    static final String TAG = FeedView.class.getSimpleName();

    /** Set when feed properties arrive; the next promoted click counts as a feature click. */
    static boolean firstClickPending;

    Params params;
    IOnFeedViewEventListener listener;
    JSONObject feedProperties;
    String feedTag;
    FeedDialog feedDialog;
    FamilyFeedDialog familyFeedDialog;
    boolean readyToShow;
    boolean showWhenReady;

    /**
     * Opens the dialog that feedTag names, when it exists.
     */
    void showView() {
        if (FeedDialog.TAG.equals(feedTag) && feedDialog != null) {
            feedDialog.openDialog();
        } else if (FamilyFeedDialog.TAG.equals(feedTag) && familyFeedDialog != null) {
            familyFeedDialog.openDialog();
        }
    }

    void dismissView() {
        if (feedDialog != null) {
            feedDialog.closeDialog();
        }
        if (familyFeedDialog != null) {
            familyFeedDialog.closeDialog();
        }
    }

    /**
     * Nothing listens for the close in this stand-in.
     */
    void notifyClosed() {
    }

    /**
     * What the feed was set up with.
     */
    static class Params {

        Context context;
    }
}
