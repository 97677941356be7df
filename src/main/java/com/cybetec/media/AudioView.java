/*
 * Playlist media view for audio, supplying the controller bar layout id and the player error
 * string id to its base class.
 */
package com.cybetec.media;

import android.content.Context;

public class AudioView extends PlaylistMediaView {

    public AudioView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.audio_controller_bar;
    }

    @Override
    public int getErrorMsgId() {
        return R.string.error_player;
    }

}
