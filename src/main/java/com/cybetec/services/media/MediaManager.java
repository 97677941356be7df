package com.cybetec.services.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.cybetec.NewManager;
import com.cybetec.calc.node.touch.TouchNodeMediaPlay;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.module.application.Preferences;
import com.cybetec.network.download.ProgressListener;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.BackgroundService;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.media.download.MediaDownloadItem;
import com.cybetec.services.media.download.MediaDownloadManager;
import com.cybetec.services.media.download.MediaDownloads;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.uri.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owns the single current PlayItem and forwards its progress, buffering and slider events to every
 * registered PlayListener. Starting a new item always destroys the previous one first.
 */
public class MediaManager implements MediaDownloadManager.OnChangeListener, PlayerItemCallback {

    /**
     * Read together with mPlayItem by isActive(), so the manager counts as active while this flag
     * is set even when no item is held.
     */
    public static boolean IS_PLAYING;

    private static MediaManager sInstance;

    public static AnalyticsEventInfo PLAYER_AT_25;
    public static AnalyticsEventInfo PLAYER_AT_50;
    public static AnalyticsEventInfo PLAYER_AT_75;
    public static AnalyticsEventInfo PLAYER_AT_95;

    public static AnalyticsEventInfo PLAYER_SKIP_TO_NEXT;

    private Context mContext;

    private PlayItem mPlayItem;
    private List<PlayListener> mPlayListeners = new ArrayList<>();
    private MediaListener mMediaListener;
    private VideoHolderCallback mHolderCallback;

    private Map<String, Integer> mSavedPositions = new HashMap<>();

    private MediaDownloadManager mDownloadManager;

    /**
     * Lazy singleton with no synchronization, so it must be called from a single thread. init()
     * must run before any download method, because mDownloadManager is null until then.
     */
    public static MediaManager getInstance() {

        if (sInstance == null) {
            sInstance = new MediaManager();
        }
        return sInstance;
    }

    private MediaManager() {

    }

    /**
     * The first external cache directory is preferred. Internal cache is used only when
     * getExternalCacheDirs returns an empty array.
     */
    public void init(Context context) {
        mContext = context;

        File cacheDir;
        File[] dirs = ContextCompat.getExternalCacheDirs(context);
        if (dirs.length > 0) {
            cacheDir = dirs[0];
        } else {
            cacheDir = context.getCacheDir();
        }
        File downloadDir = new File(cacheDir, "media_downloads");

        mDownloadManager = new MediaDownloadManager(downloadDir, this);
    }

    /**
     * Replaces any previous listener instead of adding to a list. PlayItems created after this
     * call receive the new listener.
     */
    public void addMediaListener(MediaListener listener) {
        mMediaListener = listener;
    }

    /**
     * Clears the listener only if it is still the registered one, so a late removal from an old
     * screen cannot unregister a newer screen.
     */
    public void removeMediaListener(MediaListener listener) {
        if (mMediaListener == listener) {
            mMediaListener = null;
        }
    }

    private NewManager getManager() {
        return NewManager.getInstance();
    }

    private Template getTemplateModel() {
        return getManager().getTemplateModel();
    }

    public void onPause() {
        if (mPlayItem != null) {
            mPlayItem.onPause();
        }
    }

    public void onResume() {
        if (mPlayItem != null) {
            mPlayItem.onResume();
        }
    }

    public void recreateMedia() {
        if (mPlayItem != null) {
            mPlayItem.recreate();
        }
    }

    public void destroy() {
        stopMedia();
        mDownloadManager.destroy();
    }

    public boolean isActive() {
        return mPlayItem != null || IS_PLAYING;
    }

    private PlayItem createPlayItemFromUri(String articleId, int tagId, Uri uri, String collection) {
        return new PlayItem(mContext, mMediaListener, this, articleId, tagId, uri, collection);
    }

    /**
     * PLAY_PAUSE only pauses and PLAY_RESUME only resumes the current item, whatever articleId it
     * has. Any other command toggles the matching item or builds a new one. Returns an AppMessage
     * when video playback is refused, otherwise null.
     */
    public AppMessage playMedia(TouchNodeMediaPlay play, String collection) {
        if (play.articleId != null) {

            PlayItem item = null;

            PlayItem currentItem = null;
            if (mPlayItem != null) {
                // The current item counts as a match only when both the article id and the tag id
                // are equal.
                if (mPlayItem.is(play.articleId, play.tagId)) {
                    currentItem = mPlayItem;
                }
            }

            if (play.command == Command.PLAY_PAUSE) {
                if (mPlayItem != null) {
                    if (mPlayItem.playlist.isPlaying) {
                        mPlayItem.playPause();
                    }
                }
            } else if (play.command == Command.PLAY_RESUME) {
                if (mPlayItem != null) {
                    if (!mPlayItem.playlist.isPlaying) {
                        mPlayItem.playPause();
                    }
                }
            } else {

                if (currentItem != null) {
                    // With onlyNewPlay set, a repeated request for the item already loaded is
                    // ignored instead of toggling it.
                    if (!play.onlyNewPlay) {
                        currentItem.playPause();
                    }
                } else if (play.tagId > 0) {

                    if (play.isVideo) {
                        AppMessage error = isVideoLocked(play.articleId, play.tagId);
                        if (error != null) {
                            return error;
                        }

                        // A watch limit of exactly zero blocks video and returns PLUGIN_MESSAGE
                        // instead.
                        if (Preferences.getInstance().getWatchLimit() == 0) {
                            return AppMessage.PLUGIN_MESSAGE;
                        }
                    }

                    // A download entry without a file falls back to the data's own URL, with
                    // isVideo forced to false. A missing download entry plays nothing.
                    if (play.fromDownloads) {
                        MediaDownloadItem downItem = getDownloads().getItem(play.articleId);
                        if (downItem != null) {
                            if (downItem.file != null) {
                                item = createPlayItemFromUri(play.articleId,
                                                             play.tagId,
                                                             Uri.fromFile(downItem.file),
                                                             collection);
                            } else {
                                item = createPlayItem(play.articleId, play.tagId, false, collection);
                            }

                            if (item != null) {
                                item.fromDownloads = true;
                            }
                        }
                    } else if (play.uri != null) {
                        item = createPlayItemFromUri(play.articleId, play.tagId, play.uri, collection);
                    } else {
                        item = createPlayItem(play.articleId, play.tagId, play.isVideo, collection);
                    }

                    if (item != null) {
                        item.isVideo = play.isVideo;
                        item.playInBackground = play.command == Command.PLAY_BACKGROUND;
                        item.fromFavorites = play.fromFavorites;

                        // The VAST and the start position are applied only to video, and before
                        // playNewItem opens the item.
                        if (item.isVideo) {
                            String vast = getTemplateModel().getArticleVast(item.id);
                            if (vast != null) {
                                LogSystem.d("vast for article " + item.id + " is " + vast);
                                item.setVast(vast);
                            }

                            item.initStartPosition(play.startPosition);
                        }

                        playNewItem(item);
                    }
                }
            }
        }

        return null;
    }

    private AppMessage isVideoLocked(String articleId, int tagId) {
        if (getTemplateModel().isArticleGeoLocked(articleId)) {
            return AppMessage.VIDEO_COUNTRY;
        }

        Data data = getTemplateModel().getData(articleId);
        if (data != null) {
            if (Portal.getInstance().isDataSecured(tagId, data)) {
                return AppMessage.VIDEO_SECURED;
            }
        }

        return null;
    }

    /**
     * Returns null when the data or its URL is missing. For video it may instead start an
     * asynchronous fetch through the remote video plugin and play the item later from the
     * callback.
     */
    private PlayItem createPlayItem(final String articleId,
                                    final int tagId,
                                    final boolean isVideo,
                                    final String collection)
    {
        PlayItem item = null;
        Data data = getTemplateModel().getData(articleId);
        if (data != null) {
            String url = data.getTagValue(tagId);
            if (url == null && isVideo) {

                GMPlugIn plugin = ExternalManagers.getRemoteVideoPlugin();
                if (plugin != null) {
                    // Tag 18 is tried first, with data.baseId as the fallback.
                    String idArticle = data.getTagValue(18);
                    if (idArticle == null) {
                        idArticle = data.baseId;
                    }
                    if (idArticle != null) {
                        GMPlugIn.RemoteVideoResult result = plugin.getRemoteVideoArticles(articleId, idArticle);
                        url = result.url;
                        // Returns null now. If the fetch updates the data, the item is rebuilt
                        // recursively and played as foreground video.
                        if (url == null && result.fetchRequest != null) {

                            // The waiting dialog is closed in the callback whatever the fetch
                            // result.
                            getManager().showWaitingDialog(TaskRunMode.DIM);
                            ExternalManagers.fetchData(result.fetchRequest, new FetchListener() {
                                @Override
                                public void onFetchFinished(FetchResult fetchResult) {
                                    getManager().closeWaitingDialog();
                                    if (fetchResult.update) {
                                        PlayItem savedItem = createPlayItem(articleId, tagId, true, collection);
                                        if (savedItem != null) {
                                            savedItem.isVideo = true;
                                            savedItem.playInBackground = false;

                                            playNewItem(savedItem);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }

            if (url != null) {
                // The raw URL is encoded before parsing, so characters that are not URI-safe do
                // not break Uri.parse.
                item = createPlayItemFromUri(articleId, tagId, Uri.parse(UriUtils.encodeURL(url)), collection);
            }
        }

        return item;
    }

    @Override
    public boolean playNextMedia(boolean event) {
        return playSiblingMedia(true, event);
    }

    public void playPrevMedia(boolean event) {
        playSiblingMedia(false, event);
    }

    /**
     * Returns true only when a sibling item was started right away. Asynchronous paths such as
     * loading more articles or opening a page return false.
     */
    private boolean playSiblingMedia(final boolean next, final boolean fromUser) {
        if (mPlayItem != null) {

            PlayItem item = null;
            if (mPlayItem.fromDownloads) {
                MediaDownloadItem downItem;
                if (next) {
                    // Download navigation wraps around. When it returns the current id, nothing
                    // new is played.
                    downItem = getDownloads().getNextAudioItem(mPlayItem.id);
                } else {
                    downItem = getDownloads().getPrevAudioItem(mPlayItem.id);
                }

                if (downItem != null && !mPlayItem.id.equals(downItem.dataId)) {
                    if (downItem.file != null) {
                        item = createPlayItemFromUri(downItem.dataId,
                                                     downItem.tagId,
                                                     Uri.fromFile(downItem.file),
                                                     mPlayItem.collection);
                    } else {
                        item = createPlayItem(downItem.dataId, mPlayItem.tagId, false, mPlayItem.collection);
                    }

                    if (item != null) {
                        item.fromDownloads = true;
                    }
                }
            } else {
                Data data = getTemplateModel().getData(mPlayItem.id);
                // External data is navigated by opening the sibling page rather than playing here.
                if (data != null && data instanceof ExternalData) {
                    if (mMediaListener != null) {
                        mMediaListener.openSiblingMediaPage(next);
                    }
                } else {
                    String articleId = null;

                    if (mPlayItem.fromFavorites) {
                        // The favorites list is always walked forward, whatever the value of next.
                        articleId = getTemplateModel().getFavorites().getNextItem(mPlayItem.id, true);
                    } else {
                        String collection = mPlayItem.collection;
                        if (collection == null && data != null) {
                            collection = data.firstCollection;
                        }
                        if (next) {
                            articleId = getTemplateModel().findNextArticle(mPlayItem.id, collection, true);
                        } else {
                            articleId = getTemplateModel().findPrevArticle(mPlayItem.id, collection, true);
                        }

                        // An empty string means the collection may have more articles to load. The
                        // lookup is retried after loading, and the waiting dialog is closed
                        // whether or not the load succeeded.
                        if ("".equals(articleId)) {
                            getManager().showWaitingDialog(TaskRunMode.DIM);
                            ((ExternalCollectionsManager)ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS)).loadMoreArticles(collection, next, new FetchListener() {
                                @Override
                                public void onFetchFinished(FetchResult result) {
                                    getManager().closeWaitingDialog();
                                    playSiblingMedia(next, fromUser);
                                }
                            });

                            return false;
                        }
                    }

                    // The same article with the same tag is not restarted.
                    if (articleId != null && !mPlayItem.is(articleId, mPlayItem.tagId)) {

                        if (mPlayItem.isVideo) {
                            AppMessage error = isVideoLocked(articleId, mPlayItem.tagId);
                            if (error != null) {
                                // Errors found here go to the UI container, because no return
                                // value reaches the caller.
                                getManager().getTemplateUIContainer().onPlayMedia(error);
                                return false;
                            }

                            if (Preferences.getInstance().getWatchLimit() == 0) {
                                getManager().getTemplateUIContainer().onPlayMedia(AppMessage.PLUGIN_MESSAGE);
                                return false;
                            }
                        }

                        // The collection stays as mPlayItem.collection, which may be null, rather
                        // than the fallback resolved above.
                        item = createPlayItem(articleId, mPlayItem.tagId, mPlayItem.isVideo, mPlayItem.collection);
                    }
                }
            }

            if (item != null) {
                if (fromUser) {
                    // Tracked on the outgoing item before it is destroyed by playNewItem.
                    mPlayItem.trackEvent(PLAYER_SKIP_TO_NEXT);
                }

                // The new item inherits the mode of the outgoing item so that playback stays
                // consistent across skips.
                item.isVideo = mPlayItem.isVideo;
                item.playInBackground = mPlayItem.playInBackground;
                item.fromFavorites = mPlayItem.fromFavorites;

                if (item.isVideo) {
                    String vast = getTemplateModel().getArticleVast(item.id);
                    if (vast != null) {
                        item.setVast(vast);
                    }
                }

                playNewItem(item);
                return true;
            }
        }

        return false;
    }

    /**
     * Order matters. The old item is destroyed before replacement, the playlist is initialised
     * before the holder and open() are applied, and listeners and the background service are
     * notified last.
     */
    private void playNewItem(PlayItem item) {
        LogSystem.d("playNewItem " + item.playUrl);

        if (mPlayItem != null) {
            mPlayItem.destroy();
        }
        mPlayItem = item;
        mPlayItem.initPlaylist();

        if (mHolderCallback != null) {
            mPlayItem.setHolderCallback(mHolderCallback);
        }
        mPlayItem.open();

        if (mMediaListener != null) {
            mMediaListener.onPlayItemChanged();
        }

        BackgroundService.update();
    }

    @Override
    public void stopMedia() {
        if (mPlayItem != null) {
            mPlayItem.destroy();
            mPlayItem = null;

            if (mMediaListener != null) {
                mMediaListener.onPlayItemChanged();
            }

            BackgroundService.update();
        }
    }

    public void addPlayListener(PlayListener listener) {
        // A newly added listener gets the current progress at once instead of waiting for the next
        // update.
        mPlayListeners.add(listener);
        if (mPlayItem != null) {
            mPlayItem.postProgressToListener(listener);
        }
    }

    public void removePlayListener(PlayListener listener) {
        mPlayListeners.remove(listener);
    }

    @Override
    public void postProgress(float progress, int duration) {
        for (PlayListener listener : mPlayListeners) {
            listener.onProgressChanged(progress, duration);
        }
    }

    @Override
    public void lockSlider() {
        for (PlayListener listener : mPlayListeners) {
            listener.lockSlider();
        }
    }

    @Override
    public void unlockSlider() {
        for (PlayListener listener : mPlayListeners) {
            listener.unlockSlider();
        }
    }

    public void seekToProgress(float progress) {
        if (mPlayItem != null) {
            mPlayItem.seekToProgress(progress);
        }
    }

    public String getPlayItemId() {
        return mPlayItem != null ? mPlayItem.id : null;
    }

    public boolean isPlaying(String dataId) {
        return mPlayItem != null && mPlayItem.id.equals(dataId) && mPlayItem.playlist.isPlaying;
    }

    public void onPageLeaved(boolean videoAd) {
        if (mPlayItem != null) {
            if (mPlayItem.isVideo) {
                if (videoAd) {
                    // On SDK 19 and below, an ad on the video page makes the item recreate its
                    // player instead of being stopped.
                    if (Build.VERSION.SDK_INT <= 19) {
                        mPlayItem.recreate();
                    }
                } else {
                    stopMedia();
                }
            } else if (!mPlayItem.playInBackground) {
                stopMedia();
            }
        }
    }

    public void bindVideoHolder(VideoHolderCallback callback) {
        mHolderCallback = callback;
        if (mPlayItem != null) {
            mPlayItem.setHolderCallback(mHolderCallback);
        }
    }

    /**
     * Only the currently bound holder can unbind, so a stale unbind cannot detach a newer holder.
     */
    public void unbindVideoHolder(VideoHolderCallback callback) {
        if (mHolderCallback == callback) {
            mHolderCallback = null;
            if (mPlayItem != null) {
                mPlayItem.setHolderCallback(null);
            }
        }
    }

    public int getPlayerWidth() {
        return mPlayItem != null ? mPlayItem.getWidth() : 0;
    }

    public int getPlayerHeight() {
        return mPlayItem != null ? mPlayItem.getHeight() : 0;
    }

    public boolean isVastOpened() {
        return mPlayItem != null && mPlayItem.isVastOpened();
    }

    public void seekToStart() {
        if (mPlayItem != null) {
            mPlayItem.seekToStart();
        }
    }

    /*--- PlayerItemCallback ------------------------------------------------------------------*/

    @Override
    public int getSavedPosition(String dataId) {
        Integer position = mSavedPositions.get(dataId);
        return position != null ? position.intValue() : 0;
    }

    @Override
    public void savePosition(String dataId, int position) {
        mSavedPositions.put(dataId, position);
    }

    @Override
    public void onBufferingUpdated(float value) {
        for (PlayListener listener : mPlayListeners) {
            listener.onSecondaryProgressChanged(value);
        }
    }

    @Override
    public void trackEvent(AnalyticsEventInfo eventInfo, String collection) {
        getManager().trackEvent(eventInfo, collection, null);
    }

    @Override
    public void onDownloadsChanged() {
        if (mMediaListener != null) {
            mMediaListener.onMediaDownloadsChanged();
        }
    }

    public void checkDatas(Template model, Set<String> dataIds) {
        mDownloadManager.checkDatas(model, dataIds);
    }

    public MediaDownloads getDownloads() {
        return mDownloadManager.getDownloads();
    }

    public void download(String dataId, int tagId) {
        // -1 is passed when nothing is playing.
        int playItemTagId = mPlayItem != null ? mPlayItem.tagId : -1;
        mDownloadManager.download(dataId, tagId, playItemTagId);
    }

    public void deleteDownloaded(String dataId) {
        mDownloadManager.deleteDownloaded(dataId);
    }

    public String getDownloadSize(String dataId) {
        return mDownloadManager.getDownloadSize(dataId);
    }

    public boolean isDownloaded(String dataId) {
        return mDownloadManager.isDownloaded(dataId);
    }

    public void addDownloadProgressListener(ProgressListener listener) {
        mDownloadManager.addDownloadProgressListener(listener);
    }

    public void removeDownloadProgressListener(ProgressListener listener) {
        mDownloadManager.removeDownloadProgressListener(listener);
    }

    public boolean isDownloadInProgress(String dataId) {
        return mDownloadManager.isDownloadInProgress(dataId);
    }

    public void shuffle() {
        mDownloadManager.shuffle();
    }
}
