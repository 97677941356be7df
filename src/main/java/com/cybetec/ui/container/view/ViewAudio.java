/*
 * Wraps a media AudioView for an audio node, building it on focus only when the node has a URI and
 * reusing it afterwards. Lifecycle calls are passed on once the view exists and do nothing before.
 * Autoplay opens it when the first focus argument is true and the node asks for it.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeAudio;
import com.cybetec.media.AudioView;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.ILifeCycle;

public class ViewAudio extends FrameLayout implements ILifeCycle, IFocus {
    UINodeAudio nodeMedia;
    AudioView audioView;

    public ViewAudio(Context context, UINodeAudio node) {
        super(context);
        nodeMedia = node;
    }

    @Override
    public void onDelete() {
        if (audioView != null)
            audioView.destroy();
    }

    @Override
    public void onPause() {
        if (audioView != null)
            audioView.pause();
    }

    @Override
    public void onResume() {
        if (audioView != null)
            audioView.resume();
    }

    private void autoPlay() {
        // Opens only when the view exists and the node's autoPlay is set.
        if (audioView != null && nodeMedia.autoPlay)
            audioView.open();
    }

    /**
     * The AudioView is created on the first focus call and reused on later ones.
     */
    private void create() {
        if (nodeMedia.uri != null && audioView == null) {
            audioView = new AudioView(getContext());
            audioView.loadUri(nodeMedia.uri, null);
            addView(audioView);
        }
    }

    @Override
    public void onFocusObtained(boolean hadFocus, boolean firstTime) {
        create();
        // Autoplay depends on the first focus argument, named hadFocus here.
        if (hadFocus)
            autoPlay();
    }

}
