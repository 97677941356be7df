/*
 * Draws a node's picture, or its focused variant while the node has focus, into the node bounds,
 * and shows a movie in a child view of the container when a loader delivers one. loadContent
 * starts background image loaders whose callbacks redraw this painter or rebuild the movie view,
 * and deleteContent releases them. onScreenChanged pairs the two so that content is held only
 * while the screen is active. ConfigureBounds turns picture size, rotation, scale type and gravity
 * into the matrix and clip used by drawOnCanvas. An overlay repaints painters lying above the
 * movie, and an optional playback listener hides the image once video starts.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.model.data.Picture;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.media.PlayListener;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.ImageLoader;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.ILoadContent;
import com.cybetec.ui.container.interfaces.IScreenChanged;
import com.cybetec.util.image.MovieBody;
import com.cybetec.util.thread.BackgroundThread;

import java.util.ArrayList;
import java.util.List;

public class DrawImage extends DrawObjectBase<UINodeImage> implements ILifeCycle, IScreenChanged, ILoadContent {

	/**
	 * Holds the transform and clip for the current drawable; update must run before drawMatrix and
	 * clipRect are read, and afterwards dwidth and dheight hold the scaled size.
	 */
	private class ConfigureBounds{
		final Matrix drawMatrix = new Matrix();
		final Rect clipRect = new Rect();
		private int l,t,w,h;
		private float dx, dy, dwidth, dheight;

		/**
		 * Scales the tracked size and sets the drawable's bounds to it, rounded, so 200x100 at 0.5
		 * becomes 100x50.
		 */
		private void setScale(Drawable drawable, float scale){
			dwidth *= scale;
			dheight *= scale;
			drawable.setBounds(0, 0, Math.round(dwidth), Math.round(dheight));
		}

		// gravity 2 centers, 1 aligns to the far edge
		private void calcXOffset(int param){
			// Any other gravity value leaves the offset at 0, the near edge.
			if(param == 2){
				dx =  (w - dwidth)/2.0f;
			}
			else if(param == 1){
				dx =  (w - dwidth);
			}
		}

		private void calcYOffset(int param){
			if(param == 2){
				dy = (h - dheight)/2.0f;
			}
			else if(param == 1){
				dy = (h - dheight);
			}
		}

		/**
		 * Returns without touching the matrix when nothing is loaded; otherwise each call restarts
		 * from the node rect and picture size, so results never pile up between frames.
		 */
		void update(Drawable drawable, Picture picture, float pictureScale){

			if(drawable == null || picture == null){
				return;
			}

			dwidth = picture.width;
			dheight = picture.height;
			l = node.rect.left;
			t = node.rect.top;
			w = node.rect.width();
			h = node.rect.height();
			dx = 0;
			dy = 0;

			// The rotation pivots on the node center, and the translation is applied after it.
			drawMatrix.setRotate(node.rotation, l + w/2, t + h/2);

			// Only exactly 90 or -90 degrees counts as a quarter turn; width and height then swap
			// so the scaling fits the turned box.
			boolean rotated = (node.rotation + 90 == 0 || node.rotation - 90 == 0);

			if(rotated){
				int c = w;
				w = h;
				h = c;
			}


			int vGravity = node.vertGravity;
			int hGravity = node.horGravity;

			// scale type 1: stretch to the node bounds
			if(node.scaleType == 1){
				drawable.setBounds(0, 0, w, h);
			}
			// scale type 2: fill the node bounds
			else if(node.scaleType == 2){
				// With rounded corners the drawable is stretched to the box instead.
				if(node.roundCorners > 0){
					drawable.setBounds(0, 0, w, h);
				}
				else{
					// h1 > 0 means the picture's ratio is wider than the box's, so fill scales by
					// height and overflows sideways; a 200x100 picture in a 100x100 box keeps
					// scale 1 and gets dx -50 when centered.
					float h1 = h * dwidth - w * dheight;
					if(h1 > 0){
						float scale = h/dheight;
						setScale(drawable, scale);
						calcXOffset(hGravity);
					}
					else{
						float scale = w/dwidth;
						setScale(drawable, scale);
						calcYOffset(vGravity);
					}
				}
			}
			// scale type 0: fit inside the node bounds
			else if(node.scaleType == 0){
				// Fit picks the other axis: a 100x200 picture in a 100x100 box gives h1 -10000,
				// scale 0.5, size 50x100 and dx 25 when centered.
				float h1 = h * dwidth - w * dheight;

				if(h1 < 0){
					float scale = h/dheight;
					setScale(drawable, scale);
					calcXOffset(hGravity);
				}
				else{
					float scale = w/dwidth;
					setScale(drawable, scale);
					calcYOffset(vGravity);
				}
			}
			else {
				// Any other scale type uses the picture's own density: -1 defers to picture.scale,
				// a scale of 2 halves the size, and zero or less leaves it unscaled.
				if(pictureScale == -1){
					pictureScale = picture.scale;
				}
				float scale = pictureScale > 0 ? 1.0f/pictureScale : 1;
				setScale(drawable, scale);
				calcXOffset(hGravity);
				calcYOffset(vGravity);
			}

			if(rotated){
				// For a quarter turn the gravity offsets go unused; the translation comes from the
				// scaled size and the swapped box.
				drawMatrix.postTranslate(l + (dheight - w)/2f, t + (h - dwidth)/2f);
			}
			else{
				drawMatrix.postTranslate(l + dx, t + dy);
			}

			// The clip is in drawable coordinates, a box-sized window shifted by the offsets, so
			// fill mode's overflow is cut; with dx -50 in a 100-wide box, 50 to 150 stays visible.
			clipRect.set(Math.round(-dx), Math.round(-dy), Math.round(w - dx), Math.round(h - dy));
		}
	}

	private ImageLoader bgImageLoader;
	private ImageLoader bgFocusedImageLoader;

	private BitmapDrawable toDraw;
	/**
	 * Full-size overlay that repaints painters lying above the movie; it exists only while such
	 * painters exist.
	 */
	private View helpView;
	private PlayListener mediaListener;

	private MovieView movieView;
	private ConfigureBounds config = new ConfigureBounds();
	
	/**
	 * True between loadContent and deleteContent; onScreenChanged uses it so content is neither
	 * loaded nor released twice.
	 */
	private boolean isInit;

	public DrawImage(final UIContainerView parent, UINodeImage n) {
		super(parent, n);
	}


	@Override
	public void loadContent(CreationMonitor scope, BackgroundThread loader) {
		isInit = true;
		
		// Each loader redraws this painter when its bitmap arrives and rebuilds the movie view
		// when a movie arrives.
		if (node.picture != null) {
			bgImageLoader = new ImageLoader(node.picture, node.scaleType, node.roundCorners);
			bgImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {

				@Override
				public void onUpdate(BitmapDrawable drawable) {
					DrawImage.this.invalidate();
				}
			});
			bgImageLoader.setMovieListener(new ImageLoader.OnMovieUpdated() {
				
				@Override
				public void onUpdate(MovieBody movies) {
					invalidateMovie();
				}
			});
			bgImageLoader.setMonitor(scope, loader);
			bgImageLoader.run();
		}
		if (node.focusedPicture != null) {
			bgFocusedImageLoader = new ImageLoader(node.focusedPicture, node.scaleType, node.roundCorners);
			bgFocusedImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {

				@Override
				public void onUpdate(BitmapDrawable drawable) {	
					DrawImage.this.invalidate();
				}
			});
			bgFocusedImageLoader.setMovieListener(new ImageLoader.OnMovieUpdated() {
				
				@Override
				public void onUpdate(MovieBody movies) {
					invalidateMovie();				
				}
			});
			bgFocusedImageLoader.setMonitor(scope, loader);			
			bgFocusedImageLoader.run();
		}
		
		// The image stays visible while video loads; the first positive playback progress hides it
		// and removes the movie view, and the listener stays registered with the shared
		// MediaManager until deleteContent.
		if(node.visibleWhileVideoLoading){
			mediaListener = new PlayListener() {				
				
				@Override
				public void unlockSlider() {
				}
				
				@Override
				public void onSecondaryProgressChanged(float progress) {
				}
				
				@Override
				public void onProgressChanged(final float progress, int duration) {
					if(progress > 0){
						if(DrawImage.this.needDraw){
							DrawImage.this.needDraw = false;
							DrawImage.this.invalidate();
						}
						
						if(movieView != null){
							DrawImage.this.mParent.removeView(movieView);
							movieView = null;
						}
					}
				}
				
				@Override
				public void lockSlider() {
				}
			};
			
			MediaManager.getInstance().addPlayListener(mediaListener);
		}
	}

	@Override
	public void deleteContent() {
		// Clearing isInit lets a later onScreenChanged(true) load everything again.
		isInit = false;
		if(bgImageLoader != null){
			bgImageLoader.destroy();
			bgImageLoader = null;
		}

		if(bgFocusedImageLoader != null){
			bgFocusedImageLoader.destroy();
			bgFocusedImageLoader = null;
		}

		toDraw = null;	
		
		deleteMovieView();
		
		if(helpView != null){
			mParent.removeView(helpView);
			helpView = null;
		}
		
		if(mediaListener != null){
			MediaManager.getInstance().removePlayListener(mediaListener);
			mediaListener = null;
		}
	}

	@Override
	public boolean isStaticContent() {
		return node.isStatic;
	}
	
	
	private void invalidateMovie(){
		
		deleteMovieView();
		
		MovieBody movie = null;
		
		
		// A hidden painter gets no movie; the focused movie is used only when focus state is on,
		// the node has focus and a focused loader exists.
		if(needDraw){
			if(node.haveFocusState && node.currentFocus && bgFocusedImageLoader != null){
				movie = bgFocusedImageLoader.getMovie();
			}
			else if(bgImageLoader != null){
				movie = bgImageLoader.getMovie();	
			}
		}
		
		if(movie != null){
			setMovieView(movie.movie);
		}
	}
	
	@Override
	protected void onFocusChanged(){
		invalidateMovie();
		super.onFocusChanged();
	}

	
	private void deleteMovieView(){
		if(movieView != null){
			mParent.removeView(movieView);
			movieView = null;
		}
	}
	
	private void setMovieView(Movie movie){
			
		deleteMovieView();
		if(helpView != null){
			mParent.removeView(helpView);
			helpView = null;
		}
		movieView = new MovieView(mParent.getContext(), mParent, movie, node);
		
		// The node rect is replaced by a movie-sized rect centered in the old one; 0,0,200,100
		// with a 100x50 movie becomes 50,25,150,75, and this stays on the node for later layout
		// and drawing.
		if(node.visibleWhileVideoLoading){
			int w = movie.width();
			int h = movie.height();
			
			int x = node.rect.left + (node.rect.width() - w)/2;
			int y = node.rect.top + (node.rect.height() - h)/2;
			
			node.rect = new Rect(x, y, w + x, h + y);			
		}
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(node.rect.width(), node.rect.height());
		lp.gravity = Gravity.TOP;
		lp.topMargin = node.rect.top;
		lp.leftMargin = node.rect.left;
		// Index 0 puts the movie under the container's other child views.
		mParent.addView(movieView, 0, lp);
		
		
		// painters lying above this image must be redrawn over the movie view
		final List<DrawObjectBase> aboveObjects = new ArrayList<DrawObjectBase>();
		
		for (DrawObjectBase<?> draw : mParent.painters) {
			if(draw == this) continue;
			
			// A painter counts as above when it is deeper and overlaps the image rect; child views
			// draw over the container's own drawing, so these are repainted on the overlay.
			if(draw.node.deep > node.deep && Rect.intersects(draw.node.rect, node.rect)){
				aboveObjects.add(draw);				
			}
		}
		
		if(aboveObjects.size() > 0){
			helpView = new View(mParent.getContext()){
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);	
					DrawImage.this.mParent.drawPainters(canvas, aboveObjects);
				}
			};
			
			// Lets onDraw run for this plain View so it paints the collected painters.
			helpView.setWillNotDraw(false);
			
			FrameLayout.LayoutParams helpParams = new FrameLayout.LayoutParams(mParent.getWidth(), mParent.getHeight());
			helpParams.gravity = Gravity.TOP;
			mParent.addView(helpView, helpParams);
		}
	}
	
	public void init(){
		// Loads on its own thread and monitor; the monitor count is raised around loadContent
		// before the thread starts.
		BackgroundThread thread = new BackgroundThread();
		CreationMonitor scope = new CreationMonitor();
		
		scope.increment();
		loadContent(scope, thread);
		scope.decrement();
		thread.start(true);
	}

	@Override
	public void onScreenChanged(boolean active) {		
		// A call that repeats the current state does nothing.
		if(active && !isInit){
			init();
		}
		else if(!active && isInit){
			onDelete();
		}
	}
	
	@Override
	public void drawOnCanvas(Canvas canvas) {

		if(!needDraw){
			return;
		}

		// The drawable is fetched again each frame, so the picture follows focus changes and
		// loader updates.
		if(node.haveFocusState && node.currentFocus && bgFocusedImageLoader != null){
			toDraw = bgFocusedImageLoader.getDrawable();
			config.update(toDraw, node.focusedPicture.picture, this.node.pictureScale);
		}
		else if(bgImageLoader != null){
			toDraw = bgImageLoader.getDrawable();
			config.update(toDraw, node.picture.picture, this.node.pictureScale);
		}
		else{
			toDraw = null;
		}


		// Drawing is skipped when there is no drawable or its bitmap is recycled; restoring the
		// save count keeps the matrix and clip from reaching later painters.
		if(toDraw != null && !toDraw.getBitmap().isRecycled()){			
			
			int count = canvas.getSaveCount();						

			canvas.save();

			// scale type 4: tile the picture over the node bounds
			if(node.scaleType == 4){
				config.drawMatrix.reset();
				config.clipRect.set(node.rect);
				toDraw.setBounds(node.rect);
				toDraw.setTileModeX(Shader.TileMode.REPEAT);
				toDraw.setTileModeY(Shader.TileMode.REPEAT);
			}

			canvas.concat(config.drawMatrix);
			canvas.clipRect(config.clipRect);


			toDraw.draw(canvas);
			canvas.restoreToCount(count);

		}
	}

	@Override
	public void onDelete() {
		deleteContent();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
}
