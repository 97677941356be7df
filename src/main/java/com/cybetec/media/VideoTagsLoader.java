/*
 * Requests a video ad from an ad tag through the IMA SDK and registers itself as the SDK's video
 * player. It plays no media itself: it hands the ad's media URI and click-through URL to an
 * AdCallbacks listener. The constructor registers for loader events, load() sends the request,
 * onAdsManagerLoaded initialises the manager, and the LOADED event starts it. After that the SDK
 * calls loadAd and playAd on this object. Progress queries and errors also go to the listener, so
 * init must be called before load or they are dropped.
 */
package com.cybetec.media;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.lang.reflect.Field;

public class VideoTagsLoader implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener, VideoAdPlayer {

    /**
     * Implemented by the owner: it receives the prepared AdInfo and error notices, and supplies
     * playback progress back to the SDK.
     */
    public static interface AdCallbacks {
        public void onAdLoaded(AdInfo ad);
        public void onAdError();
        public VideoProgressUpdate getProgress();
    }

    public class AdInfo {
        public Uri uri;
        public String clickUrl;
        public int duration;
        public int currentPosition;
        public float currentProgress;
        public Ad ad;
    }

    private Context mContext;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;

    private AdCallbacks mListener;

    private String mAdId;
    private ImaSdkSettings mImaSdkSettings;
    private ImaSdkFactory mImaSdkFactory;
    AdInfo loadedAd;

    private void logEvent(String message) {
    }

    public VideoAdPlayerCallback videoAdCallback;

    /**
     * The loader is built once here and reused by every load call; adId is later sent as the ad
     * tag URL.
     */
    VideoTagsLoader(Context context, String adId) {
        mContext = context;
        mAdId = adId;
        mImaSdkFactory = ImaSdkFactory.getInstance();
        mImaSdkSettings = mImaSdkFactory.createImaSdkSettings();
        mAdsLoader = mImaSdkFactory.createAdsLoader(mContext, mImaSdkSettings);
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);
    }

    public void init(AdCallbacks listener) {
        mListener = listener;
    }

    /**
     * Clears only the listener and the SDK callback, so later SDK events fall through the null
     * checks; the loader and manager stay referenced.
     */
    public void destroy() {
        videoAdCallback = null;
        mListener = null;
    }

    public void load() {
        AdsRequest request = mImaSdkFactory.createAdsRequest();
        AdDisplayContainer displayContainer = mImaSdkFactory.createAdDisplayContainer();
        displayContainer.setAdContainer(new FrameLayout(mContext));
        request.setAdTagUrl(mAdId);
        // Registering this object as the player is what routes the SDK's loadAd and playAd calls
        // here.
        displayContainer.setPlayer(this);
        request.setAdDisplayContainer(displayContainer);
        mAdsLoader.requestAds(request);
    }

    // AdsLoader listener
    @Override
    public void onAdsManagerLoaded(com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent event) {
        logEvent("onAdsManagerLoaded");
        // Stored before init() because onAdEvent and loadAd read mAdsManager once the manager
        // starts emitting events.
        mAdsManager = event.getAdsManager();
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        mAdsManager.init();
    }

    // AdErrorListener
    @Override
    public void onAdError(com.google.ads.interactivemedia.v3.api.AdErrorEvent event) {
        logEvent("onAdError " + event.getError().getMessage());
        if (mListener != null) {
            mListener.onAdError();
        }
    }

    // AdEventListener
    @Override
    public void onAdEvent(com.google.ads.interactivemedia.v3.api.AdEvent event) {
        logEvent("onAdEvent " + event.getType());
        if (event.getType() == AdEvent.AdEventType.LOADED) {
            mAdsManager.start();
        }
    }

    // VideoAdPlayer interface
    @Override
    public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
        videoAdCallback = callback;
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        if (mListener != null) {
            return mListener.getProgress();
        }
        return null;
    }

    @Override
    public void loadAd(String uri) {
        // A call before onAdsManagerLoaded leaves loadedAd unchanged, so playAd would deliver the
        // previous ad or null.
        if (mAdsManager == null) {
            return;
        }
        logEvent("loadAd " + uri);
        loadedAd = new AdInfo();
        loadedAd.uri = Uri.parse(uri);
        loadedAd.currentPosition = 0;
        loadedAd.ad = mAdsManager.getCurrentAd();
        try {
            // getDeclaredField searches only the ad's exact runtime class. A missing field, or a
            // null current ad, throws here; the catch below then leaves clickUrl null.
            Field field = loadedAd.ad.getClass().getDeclaredField("clickThroughUrl");
            field.setAccessible(true);
            Object value = field.get(loadedAd.ad);
            if (value != null) {
                loadedAd.clickUrl = (String) value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pauseAd() {
        logEvent("pauseAd");
    }

    @Override
    public void playAd() {
        logEvent("playAd");
        if (mListener != null) {
            mListener.onAdLoaded(loadedAd);
        }
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback callback) {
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
}
