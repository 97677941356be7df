/*
 * Keeps one shared web view in a static field. It is created only for the SPORT_1 build flavor and
 * added hidden to a parent layout while its start page loads. Pages are opened through
 * loadSport1Page or loadSport1ArticlePage, which skip the key already shown and then ask the
 * page's own script to show the view; jsHide asks that script to hide it. ignoreNextJSCall arms
 * one-shot flags that swallow the next hide and the next article request.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cybetec.BuildFlavor;
import com.cybetec.util.LogSystem;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;

import java.net.URI;

public class Sport1WebView extends MyWebView {
    private String mCurrentKey;
    private boolean mIgnoreHide;
    private boolean mIgnoreShow;

    private static Sport1WebView sport1WebView;

    public static void createSport1WebViewIfNeeded(FrameLayout parentLayout) {
        // Builds the view only while no shared instance is held; setSport1WebView can reset that
        // reference.
        if (sport1WebView == null && BuildFlavor.SPORT_1.isCurrent()) {
            final Sport1WebView web = new Sport1WebView(parentLayout.getContext());
            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Page-finished events are forwarded to the view's own onPageFinished.
                    web.onPageFinished();
                }
            });

            web.loadSport1StartPage();

            // Added invisible so the page can load before it is shown.
            web.setVisibility(View.INVISIBLE);
            parentLayout.addView(web, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            sport1WebView = web;
        }
    }

    public static Sport1WebView getSport1WebView() {
        return sport1WebView;
    }

    public static void setSport1WebView(Sport1WebView sport1WebView) {
        Sport1WebView.sport1WebView = sport1WebView;
    }

    public Sport1WebView(Context context) {
        super(context);
        final String ua = String.format("android %s", DeviceUtils.getDeviceOS());
        // The user agent is "android " followed by the device OS string.
        getSettings().setUserAgentString(ua);
    }

    private void jsShow() {
        LogSystem.d("Sport1WebView: jsShow");
        callJSFunction("javascript:window.show_webview();");
    }

    public void jsHide() {
        // A pending ignore flag consumes this call and leaves the page shown.
        if (mIgnoreHide) {
            mIgnoreHide = false;
            return;
        }

        LogSystem.d("Sport1WebView: jsHide");
        callJSFunction("javascript:window.hide_webview();");
        // Forgetting the key lets the same page or article be shown again after hiding.
        mCurrentKey = null;
    }

    private void jsAngularLocation(String articleId) {
        LogSystem.d("Sport1WebView: jsAngularLocation " + articleId);
        callJSFunction(String.format(
                "javascript:window.angular_location('art', {id: '%1$s', AdiD: '%2$s'});",
                articleId, DeviceUtils.sAdvertiserId));
    }

    public void loadSport1StartPage() {
        // The start page URL carries the advertiser id as a query value.
        loadSport1Page(String.format("http://app.portal-one.example/app_white?AdiD=%s#mobile", DeviceUtils.sAdvertiserId));
    }

    public void loadSport1ArticlePage(String key) {
        // Like jsHide, an armed flag swallows exactly one request.
        if (mIgnoreShow) {
            mIgnoreShow = false;
            return;
        }

        String articleId = null;
        // The last path segment counts as an article id only if it is numeric. A path ending in
        // /news/12345 gives 12345, one ending in /news/latest gives none, and a key that is not a
        // valid URI also gives none.
        try {
            String path = new URI(key).getPath();
            String lastSegment = path.substring(path.lastIndexOf('/') + 1);
            if (ParseUtils.isNumber(lastSegment))
                articleId = lastSegment;
        } catch (Exception e) {
        }

        // Numeric article ids are shown through the already loaded page, anything else is loaded as a page
        if (articleId == null || key.startsWith("http://beta.portal-two.example"))
            loadSport1Page(key);
        else if (checkKey(articleId)) {
            jsAngularLocation(articleId);
            jsShow();
        }
    }

    public void loadSport1Page(String key) {
        if (checkKey(key)) {
            loadHttpUrl(key);
            jsShow();
        }
    }

    /**
     * Returns false when the key equals the stored one, null included; otherwise it stores the
     * key. Article ids and page URLs share this one slot.
     */
    private boolean checkKey(String key) {
        if (TextUtils.equals(key, mCurrentKey))
            return false;

        mCurrentKey = key;
        return true;
    }

    @Override
    public void loadHttpUrl(String urlStr) {
        super.loadHttpUrl(urlStr);
        LogSystem.d("Sport1WebView: loadHttpUrl " + urlStr);
    }

    public void ignoreNextJSCall() {
        // Each flag is cleared independently by the next call it blocks.
        mIgnoreHide = true;
        mIgnoreShow = true;
    }
}
