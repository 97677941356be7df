/*
 * playVideo either sends an ACTION_VIEW intent for the node's URI to whichever app handles it, or
 * opens the app's own video activity with the URI and the node's VAST data.
 */
package com.cybetec.ui.container.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ui.UINodeVideo;
import com.cybetec.ui.container.UIContainerView;

public class ViewVideoExternal extends ViewVideo {

    public ViewVideoExternal(Context context, UIContainerView parent, UINodeVideo node) {
        super(context, parent, node);
    }

    @Override
    protected void playVideo() {
        if (nodeMedia.external) {
            sendPlayVideoIntent();
        } else {
            NewManager.getInstance().startVideoActivity(nodeMedia.uri, nodeMedia.vast, true, false);
        }
    }

    private void sendPlayVideoIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, nodeMedia.uri);

        try {
            // With no app able to view the URI, the exception is only logged and nothing plays.
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
