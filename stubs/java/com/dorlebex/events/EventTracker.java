/*
 * Stand-in for com.dorlebex.events.EventTracker, the ad SDK's analytics tracker, which the tree
 * lacks and no registry serves; written from its callers in this tree. Nothing is sent anywhere.
 */
package com.dorlebex.events;

import android.content.Context;

import java.util.Map;

/**
 * One tracker for the app. Analytics are not rebuilt here: every event is dropped, and the
 * session, flush, send and sync calls have nothing to do.
 */
public class EventTracker {

    public static final String DEFAULT_ACTION = "action";
    public static final String DEFAULT_LEVEL = "level";

    private static EventTracker instance;

    public static synchronized EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public void logEvent(Context context, String widgetName, String styleId, String action, Map<String, Object> params,
                         String category, String label, String viewName, boolean isTestMode) {
    }

    public void logClickEvent(Context context, String widgetName, String styleId, String category, String action,
                              String contentId, int itemPosition, boolean isFeature) {
    }

    public void logPromotedClickEvent(Context context, String widgetName, String styleId, String category, String action,
                                      String contentId, int itemPosition, boolean isFeature) {
    }

    public void logItemEvent(Context context, String widgetName, String styleId, String action, String payoutModel,
                             String learnMoreUrl, String campaignId, int itemPosition, boolean isFeature) {
    }

    public void endSession(Context context) {
    }

    public void flushEvents() {
    }

    public void flushEvents(Context context) {
    }

    public void sendEvents(Context context) {
    }

    public void syncEvents(Context context) {
    }
}
