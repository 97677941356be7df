/*
 * Stand-in for com.dorlebex.sdk.api.players.web_player.DorlebexWebView, part of the ad SDK that
 * the tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.players.web_player;

import android.content.Context;
import android.webkit.WebView;

/**
 * The SDK's web view; a plain WebView.
 */
public class DorlebexWebView extends WebView {

    public DorlebexWebView(Context context) {
        super(context);
    }
}
