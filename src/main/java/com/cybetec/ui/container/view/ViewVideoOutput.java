/*
 * Gives the shared media player a surface to draw on, with a loading indicator layered above it.
 * The SurfaceView sizes itself to the player's aspect ratio. When its surface is created, the
 * holder is stored and this view binds itself to MediaManager. When the surface is destroyed, it
 * unbinds before the holder is cleared, so getHolder returns null while no surface exists.
 * showLoadingIcon toggles the overlay, which starts hidden.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.R;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.media.VideoHolderCallback;

public class ViewVideoOutput extends FrameLayout implements SurfaceHolder.Callback, VideoHolderCallback {

	private SurfaceHolder mHolder;
	private View mLoadingIcon;
	private boolean mInFocus;

	public ViewVideoOutput(Context context) {
		super(context);

		SurfaceView surface = new SurfaceView(context) {
			@Override
	        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	            // The player size is read from MediaManager on every measure, so the next layout
	            // pass picks up a new video size.
	            int videoWidth = MediaManager.getInstance().getPlayerWidth();
	            int videoHeight = MediaManager.getInstance().getPlayerHeight();
	            int width = getDefaultSize(videoWidth, widthMeasureSpec);
	            int height = getDefaultSize(videoHeight, heightMeasureSpec);

	            // keep the player's aspect ratio inside the available space
	            if (videoWidth > 0 && videoHeight > 0 ) {
	                // Cross-multiplying compares the ratios without division. Example: 1000x1000
	                // available for 1920x1080 video gives 1920000 > 1080000, so height becomes
	                // 1000*1080/1920 = 562 (truncated) and width stays 1000.
	                if ( videoWidth * height > width * videoHeight ) {
	                    height = width * videoHeight / videoWidth;
	                } else if ( videoWidth * height < width * videoHeight ) {
	                    width = height * videoWidth / videoHeight;
	                }

	            }

	            setMeasuredDimension(width, height);
	        }			
		};
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL; 
        surface.setLayoutParams(lp);
		SurfaceHolder holder = surface.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888);
		// Index 0 keeps the surface beneath the loading icon, which is added later.
		addView(surface,0,lp);

		mLoadingIcon = LayoutInflater.from(context).inflate(R.layout.waiting_dialog, this, false);
		View icon = mLoadingIcon.findViewById(R.id.waiting_progress);
		icon.setVisibility(View.VISIBLE);
		addView(mLoadingIcon,lp);
		showLoadingIcon(false);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		MediaManager.getInstance().bindVideoHolder(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		MediaManager.getInstance().unbindVideoHolder(this);
		// Cleared after unbinding, so getHolder returns null until the next surfaceCreated.
		mHolder = null;
	}

	@Override
	public SurfaceHolder getHolder() {
		return mHolder;
	}

	@Override
	public void showLoadingIcon(boolean show) {
		mLoadingIcon.setVisibility(show?View.VISIBLE:View.GONE);
	}


}
