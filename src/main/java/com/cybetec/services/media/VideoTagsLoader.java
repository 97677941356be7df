/*
 * Requests a VAST ad through the IMA SDK and serves as the SDK's VideoAdPlayer and content
 * progress provider, passing everything on to a single AdCallbacks listener. init must set the
 * listener before load. load starts a 3-second timeout on the main looper, and if no AdsManager
 * arrives first, the load is marked failed and the listener gets onAdError. Once the manager is
 * initialised, the SDK's loadAd call becomes an AdInfo passed to onAdLoaded, and the host plays it
 * with its own player and reports progress back. destroy drops the listener and the SDK callback
 * and cancels the timeout.
 */
package com.cybetec.services.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.cybetec.services.media.model.AdInfo;
import com.cybetec.util.LogSystem;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.lang.reflect.Field;

class VideoTagsLoader
    implements
        AdErrorEvent.AdErrorListener,
        AdEvent.AdEventListener,
        VideoAdPlayer,
        ContentProgressProvider
{

    // Message that marks the ad load as failed when it times out
    private static final int MSG_VALIDATE_LOAD = 0;
    //Ads loader -----------------------------------------------------------------------
    private AdsManager mAdsManager;

    /**
     * Single listener; null before init and after destroy, so each call into it is guarded.
     */
    private AdCallbacks mListener;

    /**
     * Main-looper handler whose only message is the load timeout.
     */
    private Handler mLoadHandler;
    /**
     * Ad tag URL sent with the ads request.
     */
    private String mAdId;
    /**
     * Set when the timeout fires, so a manager that arrives afterwards is ignored.
     */
    private boolean mIsLoadError;

    /**
     * Ad handed to the listener by loadAd; its click URL is used on TAPPED.
     */
    private AdInfo loadedAd;

    /**
     * Set by the SDK through addCallback; PlayItem reports play, pause, end and errors to it
     * directly. Only one is kept, so a new registration replaces the old one.
     */
    VideoAdPlayerCallback videoAdCallback;

    public void init(AdCallbacks callback) {
        mListener = callback;
    }

    /**
     * Cancelling the timeout here keeps its handler from running after destroy.
     */
    public void destroy() {
        videoAdCallback = null;
        mListener = null;
        loadedAd = null;

        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }

        mLoadHandler.removeMessages(0);
    }

    VideoTagsLoader(String adId) {
        super();

        mAdId = adId;

        mLoadHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                mIsLoadError = true;
                if (mListener != null) {
                    mListener.onAdError();
                }
                return true;
            }
        });
    }

    /**
     * Each call builds a new AdsLoader and display container and restarts the 3000 ms timeout;
     * this object serves as both the ad player and the content progress source.
     */
    public void load(Context context, ViewGroup container) {
        mIsLoadError = false;

        mLoadHandler.removeMessages(MSG_VALIDATE_LOAD);
        mLoadHandler.sendEmptyMessageDelayed(MSG_VALIDATE_LOAD, 3000);

        ImaSdkFactory factory = ImaSdkFactory.getInstance();
        AdsLoader adsLoader = factory.createAdsLoader( context, factory.createImaSdkSettings());

        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                // A manager counts only if it beats the timeout; e.g. one arriving at 3500 ms,
                // after the timeout already reported an error, is dropped.
                mLoadHandler.removeMessages(MSG_VALIDATE_LOAD);

                if (!mIsLoadError) {
                    // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
                    // events for ad playback and errors.
                    setAdsManager(adsManagerLoadedEvent.getAdsManager());
                }
            }
        });

        AdDisplayContainer adDisplayContainer = factory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(container);
        adDisplayContainer.setPlayer(this);

        AdsRequest adsRequest = factory.createAdsRequest();
        adsRequest.setAdTagUrl(mAdId);
        adsRequest.setAdDisplayContainer(adDisplayContainer);
        adsRequest.setContentProgressProvider(this);

        adsLoader.requestAds(adsRequest);
    }

    /**
     * This object listens to the manager for errors and events, and the LOADED event that follows
     * starts the ad.
     */
    private void setAdsManager(AdsManager adsManager) {
        logEvent("setAdsManager");

        mAdsManager = adsManager;

        // Attach event and error event listeners.
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);

        // Initialize the ads manager.
        mAdsManager.init();
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Errors from both the loader and the manager cancel the timeout and reach the listener as
        // onAdError.
        logEvent("onAdError " + adErrorEvent.getError().getMessage());
        mLoadHandler.removeMessages(MSG_VALIDATE_LOAD);
        if (mListener != null) {
            mListener.onAdError();
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        logEvent("onAdEvent " + adEvent.getType());

        switch (adEvent.getType()) {
            case LOADED:

                mAdsManager.start();

                break;
            case CONTENT_PAUSE_REQUESTED:
                logEvent("CONTENT_PAUSE_REQUESTED");
                if (mListener != null) {
                    mListener.pauseContentForAdPlayback();
                }
                break;
            case CONTENT_RESUME_REQUESTED:
                logEvent("CONTENT_RESUME_REQUESTED");
                if (mListener != null) {
                    mListener.resumeContentForAdPlayback();
                }
                break;

            // Releasing the manager here makes any later loadAd return at once.
            case ALL_ADS_COMPLETED:
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                loadedAd = null;

                break;
        case TAPPED:
                // Nothing is forwarded unless loadAd built an ad first.
                if (mListener != null && loadedAd != null) {
                    mListener.onAdTapped(loadedAd.clickUrl);
                }
        default:

                break;
        }
    }



    // VideoAdPLayer implementation
    @Override
    public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
        videoAdCallback = videoAdPlayerCallback;
    }

    /**
     * Both progress getters return null when no listener is set, otherwise the host's value.
     */
    @Override
    public VideoProgressUpdate getAdProgress() {
        return mListener != null ? mListener.getAdProgress() : null;
    }

    @Override
    public VideoProgressUpdate getContentProgress() {
        return mListener != null ? mListener.getContentProgress() : null;
    }
    @Override
    public void loadAd(String s) {
        // Ignored without a manager; the new ad starts at position 0 and wraps the manager's
        // current ad.
        if (mAdsManager == null) return;

        logEvent("loadAd " + s);

        loadedAd = new AdInfo();
        loadedAd.uri = Uri.parse(s);
        loadedAd.currentPosition = 0;
        loadedAd.ad = mAdsManager.getCurrentAd();

        // The click-through URL is not exposed by the Ad interface, read it by reflection
        try {
            // A missing field or a wrong type leaves clickUrl unset and only prints the exception.
            Field cc = loadedAd.ad.getClass().getDeclaredField("clickThroughUrl");
            cc.setAccessible(true);

            Object click = cc.get(loadedAd.ad);
            if (click != null) {
                loadedAd.clickUrl = (String) click;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mListener != null) {
            mListener.onAdLoaded(loadedAd);
        }
    }
    /**
     * Playback control stays with the host's player, so these SDK calls are only logged.
     */
    @Override
    public void pauseAd() {
        logEvent("pauseAd");
    }
    @Override
    public void playAd() {
        logEvent("playAd");
    }
    @Override
    public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
        // Clears the stored callback whatever argument is passed.
        videoAdCallback = null;
    }
    @Override
    public void resumeAd() {
        logEvent("resumeAd");
    }
    @Override
    public void stopAd() {
        logEvent("stopAd");
    }

    private void logEvent(String message) {
        LogSystem.d(message);
    }

    /**
     * Implemented by PlayItem; every call arrives from the SDK listeners or the timeout handler.
     */
    interface AdCallbacks {
        void onAdLoaded(AdInfo ad);

        void pauseContentForAdPlayback();

        void resumeContentForAdPlayback();

        VideoProgressUpdate getAdProgress();

        VideoProgressUpdate getContentProgress();

        void onAdError();

        void onAdTapped(String clickUrl);
    }
}
