/*
 * Services a PlayItem needs from its owner: resume positions keyed by URL, analytics tagged with
 * the item id, moving to the next item, stopping, buffering and the slider.
 */
package com.cybetec.services.media;

import com.cybetec.model.template.analytics.AnalyticsEventInfo;

interface PlayerItemCallback {
    void savePosition(String url, int position);
    int getSavedPosition(String url);
    void trackEvent(AnalyticsEventInfo event, String id);

    boolean playNextMedia(boolean isManually);

    void stopMedia();

    void onBufferingUpdated(float progress);

    void postProgress(float currentProgress, int duration);

    void lockSlider();
    void unlockSlider();
}
