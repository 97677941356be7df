/*
 * Shows a banner from the Google Mobile Ads library for an ad node, reusing banners that
 * NewManager caches under the ad key joined with the first size. Bottom ads also share a static
 * snapshot. When the screen dims, the current bottom ad is drawn into a shared bitmap, and bottom
 * views paint that bitmap over their banner until half a second after a banner is attached or
 * loaded.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ui.UINodeAdView;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.IScreenChanged;
import com.cybetec.util.LogSystem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ViewAd extends FrameLayout implements IFocus, IScreenChanged {
    UINodeAdView nodeAd;
    private UIContainerView mParent;
    /**
     * Starts true only for bottom ads, and nothing sets it true again.
     */
    boolean drawBitmap;
    /**
     * These two are shared by all instances: the last bottom ad to be created, and the snapshot
     * taken from it.
     */
    private static ViewAd sCurrentAdView;
    private static Bitmap sBannerBitmap;

    public ViewAd(Context context, UIContainerView parent, UINodeAdView node) {
        super(context);
        mParent = parent;
        setWillNotDraw(false);
        nodeAd = node;
        drawBitmap = nodeAd.isBottom;
    }

    private void create() {
        if (nodeAd.isBottom)
            sCurrentAdView = this;

        String key = nodeAd.ad.getKey() + nodeAd.ad.firstAdSize;
        AdView adView = NewManager.getInstance().getBanner(key);
        if (adView == null) {
            loadAd(key, nodeAd.ad.firstAdSize, nodeAd.ad.secondAdSize);
        } else {
            // A cached banner may still sit in another container, and a view can have only one
            // parent, so it is detached before being added here.
            if (adView.getParent() != null)
                ((ViewGroup) adView.getParent()).removeView(adView);
            addView(adView);
            adView.resume();
            disableBitmap();
        }
    }

    @Override
    public void onScreenChanged(boolean screenDim) {
        if (screenDim && nodeAd.isBottom) {
            if (sCurrentAdView != null) {
                sCurrentAdView.updateBitmap();
                // updateBitmap runs on the current bottom ad, then this view is redrawn with the
                // shared snapshot.
                invalidate();
            }
        }
    }

    /**
     * A failure with error code 3 retries once with the second size, passing null so no further
     * retry follows.
     */
    private void loadAd(final String key, final AdSize adSize, final AdSize adSize2) {
        LogSystem.d("AdsManager view loadAd " + key + ", " + adSize);
        AdView adView = new AdView(getContext());
        adView.setAdUnitId(nodeAd.ad.adId);
        adView.setAdSize(adSize);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                LogSystem.d("AdsManager view onAdFailedToLoad " + key + ", " + adSize
                        + ", " + errorCode);
                if (errorCode == 3 && adSize2 != null)
                    loadAd(key, adSize2, null);
            }

            @Override
            public void onAdLoaded() {
                disableBitmap();
                LogSystem.d("AdsManager view onAdLoaded " + key + ", " + adSize);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
        // The banner is added and cached before its load finishes, so a later create with the same
        // key reuses it even while it is still loading.
        addView(adView);
        adView.resume();
        NewManager.getInstance().putBanner(key, adView);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the black fill and the snapshot cover the live banner.
        if (drawBitmap && sBannerBitmap != null) {
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(sBannerBitmap, 0f, 0f, new Paint());
        }
    }

    @Override
    public void onFocusObtained(boolean hadFocus, boolean firstTime) {
        create();
    }

    private void updateBitmap() {
        if (sBannerBitmap != null)
            sBannerBitmap.recycle();
        // The previous snapshot is recycled, and the new one is sized to this node's rect and
        // filled by drawing this view.
        sBannerBitmap = Bitmap.createBitmap(nodeAd.rect.width(), nodeAd.rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sBannerBitmap);
        draw(canvas);
    }

    private void disableBitmap() {
        if (nodeAd.isBottom) {
            // The half-second delay keeps the snapshot in front briefly before the banner shows.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawBitmap = false;
                    invalidate();
                }
            }, 500L);
        }
    }
}
