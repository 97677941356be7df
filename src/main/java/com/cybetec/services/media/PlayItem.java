/*
 * Plays one media item, made of a content URI and an optional VAST ad tag, by swapping in a new
 * MyMediaPlayer each time it moves between ad and content. A Playlist keeps the shared state: a
 * numeric phase, the play/pause flag and the stored positions. This lets initPlaylist rebuild the
 * right player after recreate or stop. open() takes audio focus, then either starts the
 * VideoTagsLoader request (phase 1) or opens content directly (phase 3). Ad callbacks then move
 * the phase to 2 while an ad plays and back to 3 for content. Player callbacks feed positions into
 * the Playlist, quartile analytics, saved resume points and a watch-limit plug-in.
 */
package com.cybetec.services.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInVideoWatchLimit;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.media.model.AdInfo;
import com.cybetec.services.media.model.Playlist;
import com.cybetec.util.LogSystem;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

class PlayItem implements PlayerCallbacks, VideoTagsLoader.AdCallbacks, AudioManager.OnAudioFocusChangeListener {

    /**
     * Quartile bucket indices returned by getIntervalByProgress; only AT_25 to AT_95 map to
     * analytics events, AT_0 maps to none.
     */
    private final static int AT_0 = 0;
    private final static int AT_25 = 1;
    private final static int AT_50 = 2;
    private final static int AT_75 = 3;
    private final static int AT_95 = 4;

    /**
     * Together with tagId, this is the identity checked by is().
     */
    String id;

    Playlist playlist;

    /**
     * Key under which resume positions are saved and read through the callback; taken from the
     * content URI.
     */
    String playUrl;

    int tagId;

    /**
     * Only video items react to onPause/onResume; a non-video item with no known duration counts
     * as a live stream.
     */
    boolean isVideo;
    boolean fromDownloads;
    boolean fromFavorites;
    boolean playInBackground;

    String collection;

    private MyMediaPlayer player;
    private VideoTagsLoader adLoader;

    private Context context;

    /**
     * Start of the current watch-time window, in content milliseconds; -1 means no window yet, so
     * the first content update opens one.
     */
    private int startCountPosition = -1;
    /**
     * Latest normal position inside the window; its gap to startCountPosition is the watch time
     * reported to the plug-in.
     */
    private int lastCountPosition;

    private PlayerItemCallback callback;
    private MediaListener mediaCallback;

    private VideoHolderCallback holderCallback;

    /**
     * Created in open() for the ad request and handed to the media listener; destroy() removes it
     * again.
     */
    private ViewGroup adContainer;

    /**
     * Last value pushed to the holder, kept so that a holder attached later through
     * setHolderCallback gets the current state.
     */
    boolean showLoadingIcon;

    /**
     * Only builds the Playlist from the content URI; setVast and initStartPosition must run before
     * initPlaylist for the ad loader and start position to take effect.
     */
    PlayItem(Context context, MediaListener mediaCallback, PlayerItemCallback callback, String id, int tagId, Uri uri, String collection) {
        this.context = context;

        this.mediaCallback = mediaCallback;
        this.callback = callback;

        this.id = id;
        this.tagId = tagId;

        this.collection = collection;

        playlist = new Playlist(uri);
        playUrl = uri.toString();
    }

    /**
     * -1 asks the callback for the position saved under playUrl, and any other negative value is
     * clamped, e.g. -5 becomes 0 while 12000 is kept.
     */
    void initStartPosition(int position) {
        if (position == -1) {
            position = callback.getSavedPosition(playUrl);
        } else if (position < 0) {
            position = 0;
        }

        playlist.content.currentPosition = position;
    }

    /**
     * A null tag leaves adLoader null, which makes open() go straight to content.
     */
    void setVast(String vast) {
        if (vast != null) {
            adLoader = new VideoTagsLoader(vast);
        }
    }

    /**
     * Forwards only changes, so repeated position updates do not notify the holder again.
     */
    private void showLoadingIcon(boolean show) {
        if (showLoadingIcon != show) {
            showLoadingIcon = show;
            if (holderCallback != null) {
                holderCallback.showLoadingIcon(showLoadingIcon);
            }
        }
    }

    /**
     * A tagId of 0 or less matches any tag, e.g. is("a", 0) is true for every item with id "a".
     */
    boolean is(String id, int tagId) {
        return this.id.equals(id) && (tagId <= 0 || this.tagId == tagId);
    }
    /**
     * Rebuilds the player for the current phase and re-registers this item with the ad loader. In
     * phases 0 and 1 the content player is created and positioned but not opened, and phase 1
     * marks it to play. Phase 3 reopens content at the stored position, and any other phase
     * replays the current ad.
     */
    void initPlaylist() {
        if (adLoader != null) {
            adLoader.init(this);
        }
        if (playlist.getState() == 0 || playlist.getState() == 1) {
            callback.unlockSlider();
            MyMediaPlayer player = new MyMediaPlayer(context, playlist.content.uri);
            callback.postProgress(0, 0);
            player.seekToTime(playlist.content.currentPosition);
            setNewPlayer(player);

            //Create player but not open it
            if (playlist.getState() == 1) {
                player.setShouldPlay(true);
            }
        } else if (playlist.getState() == 3) {
            //Unlock and play content
            resumeContent();
        } else {
            playAd(playlist.currentAd);
        }
    }

    void recreate() {
        LogSystem.d("Media PlayItem recreate");
        initPlaylist();
    }

    void postProgressToListener(PlayListener listener) {
        listener.onProgressChanged(playlist.content.currentProgress, playlist.content.duration);
    }

    /**
     * Switches to a player for the ad URI and seeks to the ad's stored position, so a rebuilt ad
     * resumes where it was. The slider is locked so the user cannot seek through the ad, and the
     * Playlist's play flag is carried over so a paused item stays paused.
     */
    private void playAd(AdInfo ad) {
        boolean play = playlist.isPlaying;

        callback.lockSlider();

        playlist.currentAd = ad;

        MyMediaPlayer player = new MyMediaPlayer(context, ad.uri);
        player.setShouldPlay(play);
        player.seekToTime(ad.currentPosition);
        setNewPlayer(player);
        player.open();
        player.setShouldPlay(play);
        showController();
    }

    /**
     * Same swap as playAd but for content: it posts the stored progress again and unlocks seeking.
     */
    private void resumeContent() {
        boolean play = playlist.isPlaying;

        callback.unlockSlider();
        callback.postProgress(playlist.content.currentProgress, playlist.content.duration);

        MyMediaPlayer player = new MyMediaPlayer(context, playlist.content.uri);
        player.setShouldPlay(play);
        player.seekToTime(playlist.content.currentPosition);
        setNewPlayer(player);
        player.open();
        player.setShouldPlay(play);
        showController();
    }
    /**
     * The phase is set to 3 before resumeContent, so later position updates are recorded as
     * content.
     */
    private void finishAd() {
        playlist.currentAd = null;
        playlist.setState(3);

        resumeContent();
    }

    /**
     * The previous player is destroyed first, so only one player at a time reports to this item;
     * the surface is attached here only if the holder already has one, otherwise setHolderCallback
     * attaches it.
     */
    private void setNewPlayer(MyMediaPlayer player) {
        removePlayer();
        this.player = player;

        if (holderCallback != null && holderCallback.getHolder() != null) {
            player.setHolder(holderCallback.getHolder());
        }
        player.setCallback(this);
    }

    private void removePlayer() {
        if (player != null) {
            player.removeCallbacks();
            player.destroy();
            player = null;
        }
    }

    /**
     * Acts only in phase 0 and only when audio focus is granted, and it needs the player built by
     * initPlaylist. With an ad tag the phase moves to 1 while the ad request runs in a fresh
     * container; the current player is not opened, and resumeContent replaces it later. Without a
     * tag it opens content directly in phase 3.
     */
    void open() {
        if (playlist.getState() == 0) {
            if (takeFocus()) {
                if (adLoader != null) {
                    playlist.setState(1);

                    player.setShouldPlay(true);

                    adContainer = new FrameLayout(context);
                    if (mediaCallback != null) {
                        mediaCallback.addMediaAdContainer(adContainer);
                    }
                    adLoader.load(context, adContainer);
                } else {
                    playlist.setState(3);
                    player.open();
                }
            }
        }
    }

    /**
     * Requests permanent focus on the music stream with this item as listener; returns false if
     * the system refuses.
     */
    private boolean takeFocus() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int result = audioManager.requestAudioFocus(this,  AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void freeFocus() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        audioManager.abandonAudioFocus(this);
    }

    /**
     * Non-video items are left running when the host pauses.
     */
    public void onPause() {
        if (isVideo && player != null) {
            freeFocus();
            player.onPause();
        }
    }

    /**
     * Playback resumes only if focus is granted again.
     */
    public void onResume() {
        if (isVideo && player != null) {

            if (takeFocus()) {
                player.onResume();
            }

        }
    }

    /**
     * A player in state 0 has not been opened, so the first press opens the item. A live stream is
     * not toggled; the owner's stopMedia is called instead.
     */
    void playPause() {
        if (player.getState() == 0) {
            open();
        } else if (isLiveStream()) {
            //Try to play again
            callback.stopMedia();
        } else {
            player.playPause();
        }
    }

    /**
     * Resets the Playlist and rebuilds the player through initPlaylist.
     */
    void stop() {
        playlist.reset();
        initPlaylist();
    }

    void destroy() {
        freeFocus();

        playlist.destroy();

        if (adLoader != null) {
            adLoader.destroy();
        }
        removePlayer();

        if (adContainer != null) {
            if (mediaCallback != null) {
                mediaCallback.removeMediaAdContainer(adContainer);
            }
            adContainer = null;
        }
    }
    void seekToProgress(float progress) {
        if (player != null) {
            player.seekToProgress(progress);
        }
    }

    // PlayerCallbacks ------------------------------------------------------------------

    @Override
    public void playModeChanged(boolean play) {
        // Stored in the Playlist so a rebuilt player keeps the same mode; the ad SDK's callback is
        // told as well.
        playlist.isPlaying = play;
        if (mediaCallback != null) {
            mediaCallback.updatePlayPauseButton();
        }

        if (adLoader != null && adLoader.videoAdCallback != null) {
            if (play) {
                adLoader.videoAdCallback.onResume();
            } else {
                adLoader.videoAdCallback.onPause();
            }
        }

    }

    @Override
    public void showController() {
    }

    @Override
    public void bufferingUpdated(int percent) {
        // Converts 0-100 percent to a fraction, e.g. 40 becomes 0.4.
        callback.onBufferingUpdated(percent / 100f);
    }

    @Override
    public void onVideoSizeKnown() {
    }

    @Override
    public void positionUpdated(int milliPosition, int milliDuration) {
        // Updates at position 0 are ignored, so the loading icon stays until playback advances.
        if (milliPosition > 0) {
            showLoadingIcon(false);

            float progress;
            if (milliDuration > 0) {
                // e.g. 30000 of 120000 ms gives 0.25.
                progress = milliPosition / (float) milliDuration;
            } else {
                progress = 0f;
            }

            if (playlist.getState() == 3) {

                playlist.content.currentPosition = milliPosition;
                playlist.content.duration = milliDuration;

                if (milliDuration > 0) {
                    // A quartile event fires once, when progress moves into a new bucket, and it
                    // reports the bucket being entered, e.g. 0.24 to 0.26 sends PLAYER_AT_25 for
                    // bucket AT_25; AT_0 yields no event.
                    int current = getIntervalByProgress(progress);
                    int prev = getIntervalByProgress(playlist.content.currentProgress);
                    if (current != prev) {
                        trackEvent(getEventByInterval(current));
                    }
                    playlist.content.currentProgress = progress;
                    callback.postProgress(progress, milliDuration);

                    // Saved on every update with a known duration, so the item can resume from
                    // here.
                    callback.savePosition(playUrl, milliPosition);
                }

                // Watch time is counted in windows of about 3 seconds. A jump of 1000 ms or more
                // is taken as a seek or pause: the window up to the last normal position is
                // reported, and a new one starts. Example: start 10000, then 10500 to 13000 in 500
                // ms steps reports 3000; with start 10000 and last 11000, a jump to 40000 reports
                // 1000 and restarts at 40000.
                if (startCountPosition == -1) {
                    startCountPosition = milliPosition;
                    lastCountPosition = startCountPosition;
                }
                else if (Math.abs(milliPosition - lastCountPosition) >= 1000) {
                    //Subtract time diff if we used to seeking or pausing video
                    postPositionToPlugin();
                    //Set last position as start count position (use it for next time subtract
                    startCountPosition = milliPosition;
                    lastCountPosition = startCountPosition;
                }
                else if (milliPosition - startCountPosition >= 3000) {
                    // Must be updated before posting, since postPositionToPlugin reads it.
                    lastCountPosition = milliPosition;
                    postPositionToPlugin();
                    //reset counter
                    startCountPosition = milliPosition;
                } else {
                    lastCountPosition = milliPosition;
                }
            } else if (playlist.getState() == 2) {
                // Ad positions go into the current AdInfo, so a rebuilt ad player resumes there
                // and the progress getters can report them.
                playlist.currentAd.currentPosition = milliPosition;

                if (milliDuration > 0) {
                    playlist.currentAd.currentProgress = progress;
                }
            }
        }
    }

    /**
     * Reports whole seconds, rounding down, so a 2999 ms window takes 2 seconds off the limit; a
     * non-positive gap or a missing plug-in reports nothing.
     */
    private void postPositionToPlugin() {
        int diff = lastCountPosition - startCountPosition;
        GMPlugIn plugIn = ExternalManagers.getPlugIn(GMPlugInVideoWatchLimit.class);
        //NOTE: decrease watch limit if we have one
        if (diff > 0 && plugIn != null) {
            ((GMPlugInVideoWatchLimit)plugIn).decreaseWatchLimit(diff / 1000);
        }
    }

    @Override
    public void onStateChanged(int state) {
        // State 4 is handled as a failure: the ad SDK gets onError, failing content restarts from
        // a reset Playlist, and a failing ad is skipped to content.
        if (state == 4) {
            if (adLoader != null && adLoader.videoAdCallback != null) {
                adLoader.videoAdCallback.onError();
            }
            if (playlist.getState() == 3) {
                playlist.reset();
                initPlaylist();
            } else if (playlist.getState() == 2) {
                finishAd();
            }
        } else if (state == 0) {
            // State 0 hides the loading icon and state 1 shows it.
            showController();
            showLoadingIcon(false);
        } else if (state == 1) {
            showLoadingIcon(true);
        }
    }

    @Override
    public void onCompletion() {
        // The ad SDK is told of every completion, but only content completion moves on; a finished
        // ad waits for the SDK's resumeContentForAdPlayback.
        if (adLoader != null && adLoader.videoAdCallback != null) {
            adLoader.videoAdCallback.onEnded();
        }
        if (playlist.getState() == 3) {
            onContentCompletion();
        }
    }

    /**
     * The saved position is cleared so a finished item starts from the beginning next time. If the
     * owner has no next item, this one is stopped and the listener is told that playback
     * completed.
     */
    private void onContentCompletion() {

        callback.savePosition(playUrl, 0);

        boolean islast = !callback.playNextMedia(false);
        if (islast) {
            stop();
            if (mediaCallback != null) {
                mediaCallback.onMediaPlayCompletion();
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Ignored when no player exists; full loss calls stop(), which also resets the Playlist.
        if (player != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    player.onResume();
                    player.setVolume(1.0f, 1.0f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:// Lost focus for a short time, but it's ok to keep playing at an attenuated level
                    player.setVolume(0.1f, 0.1f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:// Lost focus for a short time, pause playback
                    player.onPause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:// Lost focus for an unbounded amount of time. Stop playback
                    stop();
                    break;
            }
        }
    }

    /**
     * Left empty because onAdLoaded already replaces the content player with the ad player.
     */
    @Override
    public void pauseContentForAdPlayback() {

    }

    // Ads ------------------------------------------------------------------

    @Override
    public void onAdLoaded(AdInfo info) {
        // Ignored unless the ad is still awaited; e.g. once the load timeout has switched to
        // content, a late ad is dropped.
        if (playlist.getState() == 1) {
            playlist.setState(2);

            playAd(info);

            if (adLoader.videoAdCallback != null) {
                adLoader.videoAdCallback.onPlay();
            }
        }
    }
    /**
     * Both progress getters report the ad position while an ad is set and the content position
     * otherwise, against the current player's duration; until that duration is known the SDK gets
     * VIDEO_TIME_NOT_READY.
     */
    @Override
    public VideoProgressUpdate getAdProgress() {
        if (player == null) return VideoProgressUpdate.VIDEO_TIME_NOT_READY;

        int duration = player.getDuration();
        if (duration > 0) {
            int position = playlist.currentAd != null ? playlist.currentAd.currentPosition : playlist.content.currentPosition;
            return new VideoProgressUpdate(position, duration);
        }

        return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
    }

    @Override
    public VideoProgressUpdate getContentProgress() {
        if (player == null) return VideoProgressUpdate.VIDEO_TIME_NOT_READY;

        int duration = player.getDuration();
        if (duration > 0) {

            int position = playlist.currentAd != null ? playlist.currentAd.currentPosition : playlist.content.currentPosition;

            return new VideoProgressUpdate(position, duration);
        }

        return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
    }

    /**
     * Acts only while the ad is still awaited, switching to content with the stored play flag.
     */
    @Override
    public void onAdError() {
        if (playlist.getState() == 1) {
            playlist.setState(3);

            resumeContent();
        }
    }

    /**
     * The SDK asks for content back here; ignored unless an ad is playing.
     */
    @Override
    public void resumeContentForAdPlayback() {
        if (playlist.getState() == 2) {
            finishAd();
        }
    }

    /**
     * Replaying the stored icon state and the surface lets a holder attached after playback
     * started catch up; passing null only drops the reference.
     */
    void setHolderCallback(VideoHolderCallback callback) {
        holderCallback = callback;
        if (holderCallback != null) {
            holderCallback.showLoadingIcon(showLoadingIcon);
            if (player != null && holderCallback.getHolder() != null) {
                player.setHolder(holderCallback.getHolder());
            }
        }
    }

    /**
     * Both size getters return 0 when there is no player.
     */
    public int getWidth() {
        return player != null ? player.getWidth() : 0;
    }

    public int getHeight() {
        return player != null ? player.getHeight() : 0;
    }

    void trackEvent(AnalyticsEventInfo event) {
        if (event != null) {
            callback.trackEvent(event, id);
        }
    }


    /**
     * Opens the click-through URL only while an ad is showing; a failed start, such as no activity
     * for the URL, is only printed.
     */
    @Override
    public void onAdTapped(String clickUrl) {
        if (isVastOpened()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                context.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    boolean isVastOpened() {
        return playlist.getState() == 2 && playlist.currentAd != null;
    }

    /**
     * Rewinds whichever player is current, ad or content, and forces it to play.
     */
    void seekToStart() {
        if (player != null) {
            player.forcePlay();
            player.seekToTime(0);
        }
    }

    /**
     * e.g. a non-video item whose duration is still 0 before its first update counts as live.
     */
    private boolean isLiveStream() {
        return !isVideo && playlist.content.duration <= 0;
    }

    private static AnalyticsEventInfo getEventByInterval(int interval) {
        switch (interval) {
            case AT_25:
                return MediaManager.PLAYER_AT_25;
            case AT_50:
                return MediaManager.PLAYER_AT_50;
            case AT_75:
                return MediaManager.PLAYER_AT_75;
            case AT_95:
                return MediaManager.PLAYER_AT_95;
            default:
                return null;
        }
    }

    /**
     * Buckets are half-open: 0.2499 gives AT_0, 0.25 gives AT_25, and 0.95 or more gives AT_95.
     */
    private static int getIntervalByProgress(float progress) {
        float percent = progress * 100f;
        if (percent < 25) {
            return AT_0;
        } else if (percent < 50) {
            return AT_25;
        } else if (percent < 75) {
            return AT_50;
        } else if (percent < 95) {
            return AT_75;
        } else {
            return AT_95;
        }
    }
}
