/* Stand-in for the IMA SDK's AdsLoader (com.google.ads.interactivemedia.v3.api); no ad server is reached. */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests ads. There is no ad server in this build, so every request fails: the error listeners
 * are told on the main thread, as they would be of a failed response, and the app goes on with
 * its content.
 */
public class AdsLoader {

    /** Told when the ads manager of a response is ready. */
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();

    AdsLoader() {
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    /** No response ever loads, so the listener is never called. */
    public void addAdsLoadedListener(AdsLoadedListener listener) {
    }

    /**
     * In the IMA SDK a request goes to the ad server and can end in an AdsManagerLoadedEvent; this
     * stub always ends in an error.
     */
    public void requestAds(AdsRequest request) {
        final AdErrorEvent event = new AdErrorEvent(new AdError("no ad server for " + request.mAdTagUrl));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(mErrorListeners)) {
                    listener.onAdError(event);
                }
            }
        });
    }
}
