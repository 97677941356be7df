/*
 * Shows the URL from the launching intent's data in a full-screen WebView with JavaScript, DOM
 * storage and databases enabled; the WebView, built in code, is the whole content.
 */
package com.cybetec;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cybetec.util.device.DeviceUtils;

public class WebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        DeviceUtils.setWindowStatusBar(getWindow(), 0);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Setting any client keeps link navigation inside this WebView rather than handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient() {});
        // The override does nothing, so requests to show a full-screen custom view, such as video,
        // have no effect.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

            }
        });
        webView.requestFocus(View.FOCUS_DOWN);
        setContentView(webView);
        // The launching intent must carry a data URI.
        webView.loadUrl(getIntent().getData().toString());
    }
}
