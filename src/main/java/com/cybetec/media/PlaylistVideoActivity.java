/*
 * Shows a playlist full screen, either one handed over by an inline view through the static slot
 * or one built from the URI and VAST extras. On finish the handed playlist is marked fromFS, so
 * the inline view rebuilds its player from the saved state on resume. A URI-built one closes this
 * screen when its media completes, and MediaGlobal's current playlist is released on destroy.
 */
package com.cybetec.media;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class PlaylistVideoActivity extends Activity {
    public final static String EXTRA_VIDEO_URI = "video_uri";
    public final static String EXTRA_VIDEO_VAST = "video_vast";
    public final static String EXTRA_AUTOPLAY = "autoplay";
    /**
     * Handoff slot filled just before this activity starts, then taken and cleared in onCreate, so
     * a later launch without it falls back to the extras.
     */
    static Playlist sCurrentPlaylist;
    private PlaylistVideoView mVideoView;
    private boolean mIsFinishing, mIsSingle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String uri = getIntent().getStringExtra(EXTRA_VIDEO_URI);
        String vast = getIntent().getStringExtra(EXTRA_VIDEO_VAST);
        boolean autoplay = getIntent().getBooleanExtra(EXTRA_AUTOPLAY, false);
        if (sCurrentPlaylist != null) {
            mVideoView = new PlaylistVideoView(this);
            mVideoView.showOutFSButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mVideoView.loadPlaylist(sCurrentPlaylist);
            sCurrentPlaylist = null;
        } else {
            if (uri == null) {
                // With neither a handed playlist nor a URI, there is nothing to show, so the
                // screen closes at once.
                super.finish();
                return;
            }
            // Marks a playlist owned by this screen, released in onDestroy.
            mIsSingle = true;
            mVideoView = new PlaylistVideoView(this) {
                @Override
                protected void onMediaCompleted() {
                    super.onMediaCompleted();
                    // Closes the screen once content completes, is stopped, or its error dialog is
                    // confirmed.
                    finish();
                }
            };
            mVideoView.hideFSButton();
            mVideoView.loadUri(Uri.parse(uri), vast);
            mVideoView.open();
            if (autoplay) {
                mVideoView.open();
            }
        }
        setContentView(mVideoView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skipped after finish(), since the playlist then goes back to the inline view, which
        // rebuilds its player on resume.
        if (!mIsFinishing) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate closed early for a missing URI.
        if (mVideoView == null) {
            return;
        }
        mVideoView.destroy();
        if (mIsSingle) {
            MediaGlobal.destroyCurrentPlaylist();
        }
    }

    @Override
    public void finish() {
        mIsFinishing = true;
        mVideoView.mPlaylist.fromFS = true;
        // No exit animation.
        overridePendingTransition(0, 0);
        setResult(RESULT_OK);
        super.finish();
    }
}
