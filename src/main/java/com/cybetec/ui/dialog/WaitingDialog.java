/*
 * Covers the screen with a waiting overlay that cannot be cancelled by the user. In DIM or
 * HOUR_GLASS mode it shows either an animated GIF spinner loaded from the given Picture or, when
 * there is no picture, the layout's progress view; other modes show neither. DIM also tints the
 * window half-transparent black, while other modes leave it fully transparent. The back key does
 * nothing unless a listener has been set, and cancel releases the spinner's loader.
 */
package com.cybetec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;

import com.cybetec.R;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.Picture;
import com.cybetec.module.application.Preferences;
import com.cybetec.ui.ImageLoader;
import com.cybetec.ui.view.GIFView;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.image.MovieBody;

public class WaitingDialog extends Dialog {

	private Runnable mOnBackPressedListener;
	private ImageLoader mSpinnerLoader;

	public WaitingDialog(Context context, TaskRunMode mode, Picture spinnerPicture) {
		super(context, R.style.FullScreenDialog);
		setContentView(R.layout.waiting_dialog);
		if ((mode == TaskRunMode.DIM) || (mode == TaskRunMode.HOUR_GLASS)) {
			if (spinnerPicture != null) {
				final GIFView mSpinnerView = (GIFView) findViewById(R.id.waiting_gif);
				mSpinnerView.setVisibility(View.VISIBLE);
				ScreenPicture screenPicture = new ScreenPicture(spinnerPicture, spinnerPicture.width,
						spinnerPicture.height);
				// The loader is kept in a field so that cancel can destroy it, and each movie it
				// reports is pushed into the GIF view.
				mSpinnerLoader = new ImageLoader(screenPicture, 3, 0);
				mSpinnerLoader.inOriginalThread();
				mSpinnerLoader.setMovieListener(new ImageLoader.OnMovieUpdated() {

					@Override
					public void onUpdate(MovieBody body) {
						mSpinnerView.setMovie(body.movie);
					}
				});
				mSpinnerLoader.run();
			} else {
				findViewById(R.id.waiting_progress).setVisibility(View.VISIBLE);
			}
		}

		onFullscreenChanged();
		int color = 0;
		if (mode == TaskRunMode.DIM) {
			color = 0x80000000;
		}
		getWindow().setBackgroundDrawable(new ColorDrawable(color));
		// Cleared so that the only darkening comes from the background color chosen above.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setCancelable(false);
	}

	public void setOnBackPressedListener(Runnable listener) {
		mOnBackPressedListener = listener;
	}

	/**
	 * Does not call super, so the back key never closes the dialog; the caller's listener decides
	 * what happens.
	 */
	@Override
	public void onBackPressed() {
		if (mOnBackPressedListener != null) {
			mOnBackPressedListener.run();
		}
	}

	public void onFullscreenChanged() {
		DeviceUtils.setWindowStatusBar(getWindow(), Preferences.getInstance().getStatusBar());
	}

	@Override
	public void cancel() {
		if (mSpinnerLoader != null) {
			mSpinnerLoader.destroy();
		}
		super.cancel();
	}

}
