/*
 * Shows a set of bitmaps full screen, one at a time, in a ViewFlipper over a translucent shade,
 * with a row of dots at the bottom marking the current page. A horizontal fling on the dialog
 * moves to the previous or next image and updates the dots, and a single tap starts an animated
 * close. Each page scales its bitmap down to fit the area left after padding and the indicator
 * strip, then draws it centred. Either way of closing recycles every item's bitmap, so the Item
 * drawables passed in cannot be drawn afterwards.
 */
package com.cybetec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.cybetec.R;
import com.cybetec.module.application.Preferences;
import com.cybetec.ui.Environment;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.util.AnimUtils;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.device.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageViewer extends Dialog {

	/**
	 * Durations handed to AnimUtils for page changes and for the close, and the minimum horizontal
	 * travel, in pixels, between the start and end of a fling.
	 */
	private static final int FLING_DURATION = 300;
	private static final int FLING_DISTANCE = 100;
	private static final int OUT_DURATION = 500;

	private FrameLayout mMainLayout;
	private ViewFlipper mFlipper;

	private FrameLayout mShadow;

	private GestureDetector mDetector;
	private FrameLayout mIndicatorContainer;
	/**
	 * maxW and maxH are the bitmap's natural size, which configureBounds uses to pick the scale.
	 */
	public static class Item {
		public BitmapDrawable drawable;
		public int maxW;
		public int maxH;
	}

	/**
	 * Pages in the same order as the flipper's children, kept so that free can recycle each
	 * bitmap.
	 */
	private final List<ViewItem> mViewItems = new ArrayList<>();

	private int mIndSize;
	private Environment mEnv = Environment.getInstance();
	private int mPadding;

	public ImageViewer(Context context, List<Item> items, int pos) {
		super(context, R.style.FullScreenDialog);
		mMainLayout = new FrameLayout(context);
		mIndicatorContainer = new FrameLayout(context);
		mIndicatorContainer.setBackgroundColor(0xff000000);
		// The indicator counts pages from 1, so the zero-based pos is shifted by one.
		final CirclePageIndicator indicator = new CirclePageIndicator(context, items.size());
		indicator.setColor(0xffffffff);
		indicator.setCurrent(pos + 1);

		mIndSize = context.getResources().getDimensionPixelSize(R.dimen.iv_indicator_size);
		mPadding = context.getResources().getDimensionPixelSize(R.dimen.iv_image_padding);
		mIndicatorContainer.addView(indicator, new FrameLayout.LayoutParams(-1, mIndSize));
		mFlipper = new ViewFlipper(context);
		for (Item item : items) {
			ViewItem v = new ViewItem(context, item);
			mFlipper.addView(v, new FrameLayout.LayoutParams(-1, -1));
			mViewItems.add(v);
		}
		mFlipper.setDisplayedChild(pos);
		// The strip is 1.5 indicator heights tall, the same amount configureBounds subtracts from
		// the height an image may use.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, mIndSize + (mIndSize / 2));
		params.gravity = Gravity.BOTTOM;

		mShadow = new FrameLayout(context);
		mShadow.setBackgroundColor(Color.parseColor("#88000000"));
		mMainLayout.addView(mShadow, new FrameLayout.LayoutParams(-1, -1));
		mMainLayout.addView(mFlipper, new FrameLayout.LayoutParams(-1, -1));
		// With one item or none, the strip is INVISIBLE rather than GONE, so it still takes up its
		// space at the bottom.
		if (items.size() <= 1) {
			mIndicatorContainer.setVisibility(View.INVISIBLE);
		}
		mMainLayout.addView(mIndicatorContainer, params);

		setContentView(mMainLayout);
		DeviceUtils.setWindowStatusBar(getWindow(), Preferences.getInstance().getStatusBar());

		// A transparent window leaves mShadow as the only darkening behind the images.
		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		getWindow().setLayout(-1, -1);
		mDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {

			public boolean onSingleTapUp(MotionEvent e) {
				cancel();
				return false;
			}

			public void onShowPress(MotionEvent e) {
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			public void onLongPress(MotionEvent e) {
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Positive when the finger moved left. For example, a start at x=500 and an end at
				// x=350 gives 150, which is over 100, so the next page is shown.
				float distance = e1.getX() - e2.getX();
				if (mFlipper.getChildCount() > 1) {
					// A swipe to the right goes back. ViewFlipper wraps around, so from the first
					// page this shows the last.
					if (distance < -FLING_DISTANCE) {
						mFlipper.setInAnimation(AnimUtils.getAnimation(getContext(), R.anim.scroll_left_in, FLING_DURATION));
						mFlipper.setOutAnimation(AnimUtils.getAnimation(getContext(), R.anim.scroll_right_out, FLING_DURATION));
						mFlipper.showPrevious();
						indicator.setCurrent(mFlipper.getDisplayedChild() + 1);
						return true;
					}
					if (distance > FLING_DISTANCE) {
						mFlipper.setInAnimation(AnimUtils.getAnimation(getContext(), R.anim.scroll_right_in, FLING_DURATION));
						mFlipper.setOutAnimation(AnimUtils.getAnimation(getContext(), R.anim.scroll_left_out, FLING_DURATION));

						mFlipper.showNext();
						indicator.setCurrent(mFlipper.getDisplayedChild() + 1);
						return true;
					}
				}
				return false;
			}

			public boolean onDown(MotionEvent e) {
				return false;
			}
		});

	}

	/**
	 * The dialog only receives touches its views did not consume, and every such touch is routed
	 * to the gesture detector.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	private void free() {
		for (ViewItem vp : mViewItems) {
			vp.destroy();
		}
	}

	/**
	 * Overrides Dialog.cancel so that any cancel, including the tap handler's, fades out first and
	 * only closes when the flipper's animation completes.
	 */
	public void cancel() {
		Animation animation = AnimUtils.getAnimation(getContext(), R.anim.fade_scale_out, OUT_DURATION);
		PageAnimationLauncher.startAnimationForView(mFlipper, animation, new CompleteListener() {

			// The layout is hidden before the bitmaps are recycled, so no page draws a recycled
			// bitmap. ImageViewer.super reaches Dialog.cancel, skipping this override.
			public void complete() {
				mMainLayout.setVisibility(View.GONE);
				ImageViewer.super.cancel();
				free();
			}
		});

		// The strip and the shade fade in parallel with no listener; only the flipper's animation
		// ends the dialog.
		Animation aIn = AnimUtils.getAnimation(getContext(), R.anim.fade_out, OUT_DURATION);
		PageAnimationLauncher.startAnimationForView(mIndicatorContainer, aIn, null);

		Animation animation2 = AnimUtils.getAnimation(getContext(), R.anim.fade_out, OUT_DURATION);
		PageAnimationLauncher.startAnimationForView(mShadow, animation2, null);
	}

	/**
	 * Closes at once with no animation, following the same order as the animated close.
	 */
	public void forceCancel() {
		mMainLayout.setVisibility(View.GONE);
		super.cancel();
		free();
	}

	class ViewItem extends FrameLayout {
		Item item;

		Matrix drawMatrix = new Matrix();
		Rect clipRect = new Rect();

		public ViewItem(Context context, Item item) {
			super(context);
			this.item = item;
			setWillNotDraw(false);
		}

		/**
		 * Example: for a 1000×1600 area and an 800×2000 image, v is negative, so scale = 1600/2000
		 * = 0.8 and the image becomes 640×1600 with left 180 and top 0. Images that already fit
		 * keep scale 1 and are only centred.
		 */
		void configureBounds() {

			int w = mPadding;
			int h = mPadding;
			int parentW = mEnv.width - mPadding * 2;
			int parentH = mEnv.height - mPadding * 2 - (int) (mIndSize * 1.5f);

			float scale = 1;
			if (item.maxW > parentW || item.maxH > parentH) {
				// v < 0 means the image's width-to-height ratio is below the area's ratio, so
				// height is the limiting side.
				int v = item.maxW * parentH - item.maxH * parentW;
				if (v < 0) {
					scale = parentH / (float) item.maxH;
				} else {
					scale = parentW / (float) item.maxW;
				}
			}

			float left = (parentW - item.maxW * scale) / 2;
			float top = (parentH - item.maxH * scale) / 2;
			item.drawable.setBounds(0, 0, (int) (item.maxW * scale), (int) (item.maxH * scale));
			drawMatrix.setTranslate(w + left, h + top);
			// The clip is given in the drawable's translated coordinates and covers exactly the
			// parentW×parentH area, offset by mPadding.
			clipRect.set((int) -left, (int) -top, (int) (parentW - left), (int) (parentH - top));
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Pages whose bitmap has been recycled by free draw nothing.
			if (item.drawable == null || item.drawable.getBitmap().isRecycled()) {
				return;
			}
			configureBounds();
			// restoreToCount undoes both the translation and the clip, even if drawing saved more
			// states.
			int sc = canvas.getSaveCount();
			canvas.save();
			canvas.concat(drawMatrix);
			canvas.clipRect(clipRect);
			item.drawable.draw(canvas);
			canvas.restoreToCount(sc);
		}

		public void destroy() {
			// Skips missing bitmaps and ones already recycled, so free can run more than once.
			if (item.drawable != null && !item.drawable.getBitmap().isRecycled()) {
				item.drawable.getBitmap().recycle();
			}
		}
	}

	class CirclePageIndicator extends View {
		int count;
		int current;
		Paint paint;

		CirclePageIndicator(Context context, int count) {
			super(context);
			this.count = count;
			current = 1;
			paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		}

		/**
		 * Clamps to the range 1 to count, so an index past either end marks the first or last dot.
		 */
		void setCurrent(int c) {
			current = c;
			current = Math.max(1, current);
			current = Math.min(count, current);
			invalidate();
		}

		void setColor(int color) {
			paint.setColor(color);
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float r = getMeasuredHeight() / 2f;
			// Circles of radius r sit 3r apart and the row is centred. Example: height 20, width
			// 200 and 3 pages give r=10, s=70, and centres at 70, 100 and 130.
			float s = (getMeasuredWidth() - (count * 3 - 3) * r) / 2f;

			for (int i = 0; i < count; i++) {
				// The current page's dot is filled and the others are drawn as outlines.
				paint.setStyle(i != current - 1 ? Paint.Style.STROKE : Paint.Style.FILL);
				canvas.drawCircle(s + 3f * r * i, r, r, paint);
			}
		}
	}
}
