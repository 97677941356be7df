/*
 * Wraps a WebView with JavaScript, DOM storage and database storage turned on, and queues
 * JavaScript calls made before the current page has loaded. loadHttpUrl clears the queue and marks
 * the page unloaded. The owner must call onPageFinished when loading ends, which runs the queued
 * calls in order. After that, callJSFunction runs calls at once.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cybetec.util.LogSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends webview to simplify calling JS functions. Delays call of function
 * until page is loaded if necessary.
 */
public class MyWebView extends WebView {
  /**
   * Holds calls made by callJSFunction while isPageLoaded is false. onPageLoaded runs and empties
   * it, and loadHttpUrl drops it.
   */
  List<String> postponedJS = new ArrayList<String>();
  boolean isPageLoaded;


  public MyWebView(Context context) {
    super(context);


    // SETTING UP WEB VIEW
    WebSettings webSettings = getSettings();
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setPluginState(WebSettings.PluginState.ON);
    webSettings.setDatabaseEnabled(true);
    webSettings.setDatabasePath("/data/data/" + context.getPackageName() + "/databases/");
    webSettings.setDomStorageEnabled(true);

    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);

    setInitialScale(1);

    // chrome client that passes custom view events to the default handling
    setWebChromeClient(new WebChromeClient() {
      public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
      }

      @Override
      public void onHideCustomView() {
        super.onHideCustomView();
      }
    });


  }

  public void onPageFinished() {
    // The flag means repeated onPageFinished calls for one load run the queue only once, until
    // loadHttpUrl resets it.
    if (!isPageLoaded) {
      onPageLoaded();
      isPageLoaded = true;
    }
  }

  private void onPageLoaded() {
    for (String functionString : postponedJS) {
      loadUrl(functionString);
      LogSystem.d("call JS after page is loaded: " + functionString);
    }
    postponedJS.clear();
  }

  public void loadHttpUrl(String url) {
    // Calls queued for the previous page are discarded so they never run against the new one.
    postponedJS.clear();
    isPageLoaded = false;
    LogSystem.d("load URL: " + url);
    loadUrl(url);
  }

  public void callJSFunction(String function) {
    if (isPageLoaded) {
      callJSFunctionImmediately(function);
    } else {
      postponedJS.add(function);
    }
  }

  public void callJSFunctionImmediately(String function) {
    loadUrl(function);
    LogSystem.d("call JS: " + function);
  }

}
