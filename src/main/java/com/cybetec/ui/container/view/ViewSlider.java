/*
 * Hosts one seek bar whose behaviour is picked by the node's sliderType: a plain tag bar, media
 * playback position, epub page, screen brightness, stepped plugin values, text zoom or music
 * volume. loadContent starts optional loaders for the thumb and progress pictures, and both the
 * first call and every loader callback go through initSeekBar, which builds the bar only once each
 * requested picture has arrived. deleteContent undoes all of it: it destroys and removes the bar,
 * recycles the bitmaps cut from the progress picture and destroys the loaders. Apart from the tag
 * bar, each inner bar ties its position to a system setting, the media service, the epub book, the
 * container's text zoom or the plugin, and writes changes back to it.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cybetec.Constants;
import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.calc.node.ui.UINodeSlider;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.media.PlayListener;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.ImageLoader;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.ILoadContent;
import com.cybetec.ui.view.ProgressView;
import com.cybetec.util.LogSystem;
import com.cybetec.util.image.NinePatchBitmapFactory;
import com.cybetec.util.thread.BackgroundThread;

public class ViewSlider extends FrameLayout implements ILifeCycle, ILoadContent {
    private UIContainerView mParent;
    private UINodeSlider nodeSlider;

    /**
     * Set by the thumb loader callback; while the node has a thumb picture and this is still null,
     * initSeekBar returns without building anything.
     */
    private BitmapDrawable thumbDrawable;
    private ImageLoader thumbImageLoader;

    /**
     * Loaded progress picture; initSeekBar splits its bitmap in two and keeps the halves below.
     */
    private ImageLoader progressImageLoader;
    private BitmapDrawable progressDrawable;
    /**
     * Both bitmaps are created in initSeekBar from the progress picture and owned by this view,
     * which is why deleteContent recycles them.
     */
    private Bitmap progressBitmap;
    private Bitmap bgBitmap;

    /**
     * Null until initSeekBar builds it, and it stays null for an unknown sliderType or when an
     * epub or plugin slider lacks its book, article id or plugin.
     */
    private ViewSlider.AbstractSeekBar seekBar;

    public ViewSlider(Context context, UIContainerView parent, UINodeSlider node){
        super(context);
        mParent = parent;
        nodeSlider = node;
    }

    @Override
    public boolean isStaticContent() {
        return true;
    }

    @Override
    public void loadContent(CreationMonitor monitor, BackgroundThread uiThread) {
        // Called first so a slider with neither picture is built at once; if pictures are pending
        // it returns early and the loader callbacks retry.
        initSeekBar();
        if (nodeSlider.thumbPicture != null) {
            thumbImageLoader = new ImageLoader(nodeSlider.thumbPicture, 0, 0);
            thumbImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {
                @Override
                public void onUpdate(BitmapDrawable drawable) {
                    // Store the drawable and retry; the bar is only created on whichever callback
                    // completes the set of needed pictures.
                    thumbDrawable = drawable;
                    initSeekBar();
                }
            });
            thumbImageLoader.setMonitor(monitor, uiThread);
            thumbImageLoader.run();
        }
        if (nodeSlider.progressPicture != null) {
            progressImageLoader = new ImageLoader(nodeSlider.progressPicture, 0, 0);
            progressImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {
                @Override
                public void onUpdate(BitmapDrawable drawable) {
                    // Same retry as the thumb callback, for the progress picture.
                    progressDrawable = drawable;
                    initSeekBar();
                }
            });
            progressImageLoader.setMonitor(monitor, uiThread);
            progressImageLoader.run();
        }
    }
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDelete() {
        deleteContent();
    }

    /**
     * Only the epub bar overrides the hook; for every other type this call does nothing.
     */
    public void updateProgress() {
        if (seekBar != null) {
            seekBar.updateProgress();
        }
    }

    @Override
    public void deleteContent() {
        // destroy runs before removal so the media and volume bars drop their listener or
        // observer; clearing the field lets a later initSeekBar build a new bar.
        if (seekBar != null) {
            seekBar.destroy();
            removeView(seekBar);
            seekBar = null;
        }
        // The bitmaps are recycled only after the bar that draws them has been removed.
        if (bgBitmap != null) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
        if (progressBitmap != null) {
            progressBitmap.recycle();
            progressBitmap = null;
        }
        if (thumbImageLoader != null) {
            thumbImageLoader.destroy();
            thumbImageLoader = null;
        }
        if (progressImageLoader != null) {
            progressImageLoader.destroy();
            progressImageLoader = null;
        }
    }

    /**
     * Precondition for building: every picture the node asks for must already be loaded.
     */
    private void initSeekBar() {
        if (nodeSlider.progressPicture != null) {
            if (progressDrawable == null) {
                return;
            }
        }
        if (nodeSlider.thumbPicture != null) {
            if (thumbDrawable == null) {
                return;
            }
        }
        // This guard means a repeat call or a late callback never replaces a bar that already
        // exists.
        if (seekBar == null) {
            switch (nodeSlider.sliderType) {
                case 0: {
                    seekBar = new ViewSlider.TagSeekBar(getContext());
                    break;
                }
                case 1: {
                    seekBar = new ViewSlider.MediaSeekBar(getContext());
                    break;
                }
                // Types 2 and 3 both make an epub bar, type 3 in right-to-left mode; without an
                // epub book or article id no bar is made.
                case 2:
                case 3: {
                    if (mParent.getMagContainer().getEpubBook() != null && nodeSlider.articleId != null) {
                        seekBar = new ViewSlider.EpubSeekBar(getContext());
                        seekBar.setRTL(nodeSlider.sliderType == 3);
                    }
                    break;
                }
                case 4: {
                    seekBar = new ViewSlider.BrightnessSeekBar(getContext());
                    break;
                }
                case 5: {

                    // PluginSeekBar reads plugIn in its constructor, so it is created only when
                    // the node has one.
                    if (nodeSlider.plugIn != null) {
                        seekBar = new ViewSlider.PluginSeekBar(getContext());
                    }
                    break;
                }
                case 6: {
                    seekBar = new ViewSlider.FontSizeSeekBar(getContext());
                    break;
                }
                case 7: {
                    seekBar = new ViewSlider.MasterVolumeSeekBar(getContext());
                    break;
                }
            }
            if (seekBar != null) {
                // Stays 0 unless the plugin branch sets it; a 0 makes the thumb fall back to the
                // thumb picture's height.
                int height = 0;
                if (progressDrawable != null) {
                    // left half is the progress image, right half is mirrored into the background
                    Bitmap tmp = progressDrawable.getBitmap();
                    // Example: a 200x20 picture gives w = 100; progressBitmap is the 100x20 left
                    // half, and the right half is drawn at x 100 and again flipped into x 0..100,
                    // so bgBitmap is a 200x20 image symmetric about its centre.
                    int w_tmp = tmp.getWidth();
                    int h_tmp = tmp.getHeight();
                    int w = w_tmp/2;
                    progressBitmap = Bitmap.createBitmap(tmp, 0, 0, w, h_tmp);
                    // This local progressDrawable shadows the field of the same name, so the field
                    // keeps the loaded picture.
                    NinePatchDrawable progressDrawable = com.cybetec.util.image.NinePatchBitmapFactory.createNinePatchWithCapInsets(getResources(), progressBitmap, 0, progressBitmap.getWidth() - 1, progressBitmap.getHeight(), progressBitmap.getWidth(), "");
                    Bitmap right = Bitmap.createBitmap(tmp, w, 0, w, h_tmp);
                    bgBitmap = Bitmap.createBitmap(w_tmp, h_tmp, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bgBitmap);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    Matrix matrix = new Matrix();
                    matrix.postTranslate(w, 0);
                    canvas.drawBitmap(right, matrix, paint);
                    matrix.reset();
                    // Scale by -1 then shift by w maps source x to w - x, which places the flipped
                    // copy on the left half.
                    matrix.setScale(-1, 1);
                    matrix.postTranslate(w, 0);
                    canvas.drawBitmap(right, matrix, paint);
                    NinePatchDrawable bgDrawable = com.cybetec.util.image.NinePatchBitmapFactory.createNinePatchWithCapInsets(getResources(), bgBitmap, 0, w - 1, h_tmp, w + 1, "");
                    // The height passed is the picture height declared on the node, not the
                    // bitmap's pixel height.
                    seekBar.setProgressDrawable(bgDrawable, progressDrawable, nodeSlider.progressPicture.picture.height);
                } else if (nodeSlider.progressColor != Integer.MAX_VALUE) {
                    seekBar.setProgressColor(nodeSlider.bgColor, nodeSlider.progressColor);
                } else if (nodeSlider.plugIn != null) {
                    height = nodeSlider.rect.height();
                    seekBar.clearProgressDrawable();
                }
                if (thumbDrawable != null) {
                    if (height == 0) {
                        height = nodeSlider.thumbPicture.picture.height;
                    }
                    seekBar.setThumb(thumbDrawable, height);
                }
                // The bar fills the size given by the node's rect.
                addView(seekBar, new FrameLayout.LayoutParams(nodeSlider.rect.width(), nodeSlider.rect.height()));
            }
        }
    }

    /**
     * destroy and updateProgress are empty hooks that subclasses override; ViewSlider calls them
     * from deleteContent and updateProgress.
     */
    private abstract class AbstractSeekBar extends ProgressView {

        AbstractSeekBar(Context context) {
            super(context);
        }

        void destroy() {

        }

        void updateProgress() {

        }
    }

    private class BrightnessSeekBar extends ViewSlider.AbstractSeekBar implements ProgressView.ProgressChangeListener {

        BrightnessSeekBar(Context context) {
            super(context);
            // Range 0..235 pairs with the offset of 20 in onProgressChanged, so the window
            // brightness spans 20/255 (about 0.08) at 0 up to 255/255 = 1.0 at 235.
            setMax(235);
            try {
                // getInt throws when the setting is missing; the bar then keeps its default
                // position and the error is only logged.
                int currentLevel = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                setProgress(currentLevel);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setProgressChangeListener(this);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // From API 23 writing system settings needs the user's grant; until it is given, any
            // touch opens the system screen for this package and the touch is not consumed.
            if ((Build.VERSION.SDK_INT >= 23) && (!Settings.System.canWrite(getContext())))
            {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                return false;
            }
            return super.onTouchEvent(event);
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            try {
                // Writes the raw progress to the system setting and the offset value to the app's
                // own window; a refused write is logged and swallowed.
                Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
                NewManager.getInstance().getContext().setBrightness((20 + progress) / 255.0F);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class FontSizeSeekBar extends ViewSlider.AbstractSeekBar implements ProgressView.ProgressChangeListener {

        FontSizeSeekBar(Context context) {
            super(context);
            // The listener is attached after the initial setProgress, and only user changes are
            // written back to the container's zoom number.
            setMax(Constants.ZOOM_ARRAY.length);
            setProgress(ViewSlider.this.mParent.getMagContainer().getTextZoomNumber());
            setProgressChangeListener(this);
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            if (fromUser) {
                ViewSlider.this.mParent.getMagContainer().setTextZoomNumber(progress);
            }
        }
    }

    private class MasterVolumeSeekBar extends ViewSlider.AbstractSeekBar implements ProgressView.ProgressChangeListener {
        AudioManager audio;
        ContentObserver observer;

        MasterVolumeSeekBar(Context context) {
            super(context);
            audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // Range follows the music stream's maximum, and onVolumeChanged sets the starting
            // position from the current volume.
            setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            onVolumeChanged();
            setProgressChangeListener(this);
            // The Handler binds to the constructing thread's looper, so onChange runs there and
            // resyncs the bar when anything under Settings.System changes.
            observer = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    onVolumeChanged();
                }
            };
            getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            // Flags 0 sets the music volume without showing the system volume UI.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        private void onVolumeChanged() {
            setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }

        @Override
        void destroy() {
            super.destroy();
            // Unregistering here stops the observer from outliving the bar; deleteContent calls
            // destroy before removing it.
            getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }

    private class EpubSeekBar extends ViewSlider.AbstractSeekBar implements ProgressView.ProgressChangeListener {
        View popupView;
        TextView popupChapterView;
        TextView popupPageView;

        EpubSeekBar(Context context) {
            super(context);
            // Initial position is set before the listener is attached, so it does not trigger a
            // page jump.
            updateProgress();
            setProgressChangeListener(this);
            // Inflated without a parent; NewManager shows it beside this bar while dragging.
            popupView = LayoutInflater.from(context).inflate(R.layout.epub_page_popup, null);
            popupChapterView = (TextView) popupView.findViewById(R.id.epub_chapter);
            popupPageView = (TextView) popupView.findViewById(R.id.epub_page);
        }

        @Override
        void updateProgress() {
            setMax(ViewSlider.this.mParent.getMagContainer().getEpubBook().getPageCount());
            // Book pages are 1-based and progress is 0-based: page 5 gives progress 4, and
            // onProgressChanged adds 1 back.
            setProgress(ViewSlider.this.mParent.getMagContainer().getEpubBook().getPageNumber(nodeSlider.articleId) - 1);
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            LogSystem.d("onProgressChanged " + progress);
            // The popup text follows every change, but only user drags open the page.
            popupChapterView.setText(ViewSlider.this.mParent.getMagContainer().getEpubBook().getPageChapter(progress + 1));
            popupPageView.setText(String.format("page %d", progress + 1));
            if (fromUser) {
                ViewSlider.this.mParent.getMagContainer().openEpubPage(progress + 1, false);
            }
        }

        @Override
        protected void onStartTrackingTouch() {
            super.onStartTrackingTouch();
            ViewSlider.this.mParent.getMagContainer().onEpubSeekBarStartTracking();
            // The container is told that tracking started before the popup with chapter and page
            // appears.
            NewManager.getInstance().showPopupView(popupView, this);
        }

        @Override
        protected void onStopTrackingTouch() {
            super.onStopTrackingTouch();
            ViewSlider.this.mParent.getMagContainer().onEpubSeekBarStopTracking();
            NewManager.getInstance().hidePopupView();
        }
    }

    private class MediaSeekBar extends ViewSlider.AbstractSeekBar implements PlayListener, ProgressView.ProgressChangeListener {

        MediaSeekBar(Context context) {
            super(context);
            // Playback progress arrives as a float and is scaled by 1000: 0.25 becomes 250, and a
            // drag to 250 seeks to 0.25.
            setMax(1000);
            setProgress(0);
            MediaManager.getInstance().addPlayListener(this);
            setProgressChangeListener(this);
        }

        @Override
        protected void destroy() {
            // Removing the play listener stops MediaManager from updating a bar that is gone.
            MediaManager.getInstance().removePlayListener(this);
        }

        @Override
        public void onSecondaryProgressChanged(float secondaryProgress) {

        }

        @Override
        public void onProgressChanged(float progress, int remainingTime) {
            // While the user drags, playback updates are ignored so the thumb is not pulled away
            // from the finger.
            if (!isDragging()) {
                setProgress((int)(progress * 1000));
            }
        }

        @Override
        public void lockSlider() {
            setEnabled(false);
        }

        @Override
        public void unlockSlider() {
            setEnabled(true);
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            if (fromUser) {
                MediaManager.getInstance().seekToProgress(((float)progress)/1000);
            }
        }
    }

    private class PluginSeekBar extends ViewSlider.AbstractSeekBar implements ProgressView.ProgressChangeListener {
        int valueProgress;
        PluginSeekBar(Context context) {
            super(context);
            int count = nodeSlider.plugIn.getSliderValuesCount();
            setMax(1000);
            // Step width between the plugin's values: with 5 values it is 1000/4 = 250, so the
            // positions are 0, 250, 500, 750 and 1000.
            valueProgress = 1000/(count - 1);
            setProgress(nodeSlider.plugIn.getSliderCurrentIndex()*valueProgress);
            setProgressChangeListener(this);
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            if (fromUser) {
                // snap to the nearest slider value
                int valuesCount = 0;
                // Each index owns the range (i*step - step/2, i*step + step/2]; with step 250,
                // progress 380 falls in (375, 625], so index 2 is chosen.
                while (true) {
                    if ((progress > valuesCount * valueProgress - valueProgress / 2)
                            && (progress <= valuesCount * valueProgress + valueProgress / 2)) {
                        break;
                    }
                    valuesCount++;
                }
                final int index = valuesCount;
                // Posted so the snap and the plugin notification run after this change callback
                // returns rather than nested inside it.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setProgress(index * valueProgress);
                        nodeSlider.plugIn.sliderChanged(index);
                        // The container tracks the node's event only when one is set.
                        if (nodeSlider.event != null) {
                            ViewSlider.this.mParent.getMagContainer().trackEvent(nodeSlider.event, null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Has no change listener, so its position is not tied to anything in this view.
     */
    private class TagSeekBar extends ViewSlider.AbstractSeekBar {

        TagSeekBar(Context context) {
            super(context);
            setMax(1000);
            setProgress(0);
        }
    }
}
