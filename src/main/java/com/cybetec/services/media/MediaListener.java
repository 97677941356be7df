package com.cybetec.services.media;

import android.view.View;

/**
 * Receives playback and download events from MediaManager, which holds at most one registered
 * listener at a time.
 */
public interface MediaListener {
    void onPlayItemChanged();
    void updatePlayPauseButton();
    void onMediaPlayCompletion();

    void addMediaAdContainer(View adContainer);
    void removeMediaAdContainer(View adContainer);

    void openSiblingMediaPage(boolean next);
    void onMediaDownloadsChanged();
}
