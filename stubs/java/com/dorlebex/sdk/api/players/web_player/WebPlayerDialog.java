/*
 * Stand-in for com.dorlebex.sdk.api.players.web_player.WebPlayerDialog, part of the ad SDK that
 * the tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.players.web_player;

import android.content.Context;
import android.widget.FrameLayout;

import com.dorlebex.sdk.api.general.BaseDialog;
import com.dorlebex.sdk.api.structure.AdItem;

/**
 * Dialog that would play a feed item's web content. Ads are not served here, so it shows an
 * empty panel.
 */
public class WebPlayerDialog extends BaseDialog {

    public WebPlayerDialog(Context context, AdItem item, String widgetName, String styleId, WebPlayerMode mode,
                           boolean isTestMode) {
        super(context);
        setContentView(new FrameLayout(context));
    }
}
