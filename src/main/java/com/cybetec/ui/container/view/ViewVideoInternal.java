package com.cybetec.ui.container.view;

import android.content.Context;

import com.cybetec.calc.node.ui.UINodeVideo;
import com.cybetec.media.PlaylistVideoView;
import com.cybetec.ui.container.UIContainerView;

/**
 * Inline video player: the PlaylistVideoView is built lazily, on first play or on the first focus
 * with a non-null uri.
 */
public class ViewVideoInternal extends ViewVideo {

	PlaylistVideoView videoView;

	public ViewVideoInternal(Context context, UIContainerView mParent,UINodeVideo nodeMedia) {
		super(context, mParent, nodeMedia);
	}

	@Override
	public void onDelete() {
		super.onDelete();
		if (videoView!=null) {
			videoView.destroy();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (videoView!=null) {
			videoView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (videoView!=null) {
			videoView.resume();
		}
	}

	@Override
	protected void playVideo() {
		// Creates the player only if focus has not already done so; open() then runs on a non-null
		// view.
		if (videoView==null) {
			create();
		}
		videoView.open();
	}

	private void create() {
		videoView = new PlaylistVideoView(getContext());
		videoView.loadUri(nodeMedia.uri,nodeMedia.vast);
		addView(videoView);
	}

	@Override
	public void onFocusObtained(boolean autoPlay, boolean focusChanged) {
		// The first focus with a uri builds and adds the player before the parent focus handling
		// runs; later ones reuse it.
		if (nodeMedia.uri!=null && videoView==null) {
			create();
		}
		super.onFocusObtained(autoPlay, focusChanged);
	}

}
