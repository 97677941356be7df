/*
 * Preloads a batch of banner ads off-screen and reports one combined result. fetchData handles
 * only FETCH_ADS requests, whose first argument is the list of ads; it cancels any running batch
 * and starts a new AdsLoader. The loader adds each AdView invisibly to the template UI container.
 * When an ad loads or fails, the loader removes the view, records the ad with NewManager as good
 * or bad, and stores loaded views as banners. Once every ad has reported, the listener gets an
 * update result saying whether any ad loaded.
 */
package com.cybetec.services.data;

import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.NewManager;
import com.cybetec.model.LoadAd;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class AdsManager extends BaseDataManager {
	
	public static int FETCH_ADS;
	
	private AdsLoader mLoader;

	public AdsManager() {
	}
	
	private class AdsLoader {
		
		/**
		 * Set once any ad in the batch loads; it becomes the boolean carried by the final update
		 * result.
		 */
		private boolean mWasAdsLoaded;
		private boolean mIsCanceled;
		/**
		 * Ads still pending; each ad decrements it exactly once, even when it retries with its
		 * second size.
		 */
		private int mCounter;
		private FetchListener mListener;
		
		public void start(List<LoadAd> loadAds, FetchListener listener) {
			mListener = listener;

			mCounter = loadAds.size();
			// With an empty list the result is reported at once, since no completion would ever
			// arrive.
			if (mCounter == 0) {
				onFinished();
			}
			for (LoadAd ad : loadAds) {
				loadAd(ad, true, new CompleteListener() {
					@Override
					public void complete() {
						mCounter--;
						if (mCounter == 0) {
							onFinished();
						}
					}
				});
			}
		}
		
		private void loadAd(final LoadAd ad, final boolean firstSize, final CompleteListener listener) {
			final NewManager manager = NewManager.getInstance();
			final FrameLayout container = manager.getTemplateUIContainer();
			// Without a container no view can be attached, so the ad counts as finished without
			// being marked good or bad.
			if (container == null) {
				listener.complete();
				return;
			}
			final String key = ad.getKey();
			// The size choice is appended, so an ad with key "top" is stored as banner "toptrue"
			// for its first size and "topfalse" for its second.
			final String bannerKey = ad.getKey() + firstSize;
			
			final AdView view = new AdView(container.getContext());
			view.setAdUnitId(ad.adId);
			view.setAdSize(firstSize ? ad.firstAdSize : ad.secondAdSize);
			LogSystem.d("AdsManager loadAd "+key+", "+ad.firstAdSize);
			view.setAdListener(new AdListener() {
				@Override
			    public void onAdFailedToLoad(int errorCode) {
					LogSystem.d("AdsManager onAdFailedToLoad "+key+", "+ad.firstAdSize+", "+errorCode);
					container.removeView(view);
					// Only a no-fill error leads to a retry or a bad mark; other errors just
					// complete the ad.
					if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
						if (firstSize && ad.secondAdSize != null) {
							loadAd(ad, false, listener);
							return;
						}
						manager.addBadAd(key);
					}
					listener.complete();
			    }

			    @Override
			    public void onAdLoaded() {
					LogSystem.d("AdsManager onAdLoaded "+key+", "+ad.firstAdSize);
					container.removeView(view);
			    	manager.addGoodAd(key);
			    	view.setVisibility(View.VISIBLE);
			    	manager.putBanner(bannerKey, view);
			    	mWasAdsLoaded = true;
			    	listener.complete();
			    }
			});
			view.loadAd(new AdRequest.Builder().build());
			view.setVisibility(View.INVISIBLE);
			container.addView(view);
		}
		
		private void onFinished() {
			// A canceled loader has already reported its cancel result, so completions arriving
			// later are ignored.
			if (mIsCanceled)
				return;
			
			mLoader = null;
			if (mListener != this) {
				mListener.onFetchFinished(FetchResult.createUpdate(mWasAdsLoaded));
			}
		}
		
		public void cancel() {
			mIsCanceled = true;

			mLoader = null;
			if (mListener != this) {
				mListener.onFetchFinished(FetchResult.createCancel());
			}
		}
	}

	@Override
	public void fetchData(FetchRequest request, FetchListener listener) {
		if (request.methodId == FETCH_ADS) {
			// A newer request replaces the running batch, whose listener receives a cancel result.
			cancel();
			
			mLoader = new AdsLoader();//custom listener, res is just boolean
			mLoader.start((List<LoadAd>)request.args[0], listener);
		}
	}

	@Override
	public void clearCache() {
	}

	@Override
	protected List<Data> onTemplateModelUpdated() {
		return null;
	}
	
	public void cancel() {
		if (mLoader != null) {
			AdsLoader loader = mLoader;
			mLoader = null;
			loader.cancel();
		}
	}
	
}
