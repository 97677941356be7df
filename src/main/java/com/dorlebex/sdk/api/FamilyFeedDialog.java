/*
 * Shows a full-screen translucent dialog with an auto-scrolling pager of feed items, framed by a
 * cached background image with an animation overlay, parental-lock, about and close icons, and
 * next/previous buttons. The constructor reads a JSON config and builds every view at once, and
 * each asset view loads its image from a file that the static cacheFeedProperties must already
 * have cached. Sizes come from the background image's bounds fitted to the screen minus the system
 * bars, and the pager, animation and buttons sit at fixed fractions of that fitted rectangle. Feed
 * items arrive later through setFeedData, which binds the pager and hides the spinner, and each
 * newly selected page of a promoted campaign logs one impression. openDialog shows the dialog only
 * when the SDK is initialised and all seven asset views hold a loaded image.
 */
package com.dorlebex.sdk.api;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorlebex.events.EventProperties;
import com.dorlebex.events.EventTracker;
import com.dorlebex.sdk.api.general.BaseDialog;
import com.dorlebex.sdk.api.general.animations.AnimationTypes;
import com.dorlebex.sdk.api.general.database.DatabaseManager;
import com.dorlebex.sdk.api.general.enums.WidgetType;
import com.dorlebex.sdk.api.general.utils.AssetFileUtils;
import com.dorlebex.sdk.api.general.utils.Logger;
import com.dorlebex.sdk.api.general.utils.PrefsUtils;
import com.dorlebex.sdk.api.general.utils.ScreenUtils;
import com.dorlebex.sdk.api.general.utils.ViewUtils;
import com.dorlebex.sdk.api.interfaces.IOnFeedViewEventListener;
import com.dorlebex.sdk.api.structure.AdItem;
import com.dorlebex.sdk.api.structure.FeedModel;
import com.dorlebex.sdk.api.ui_views.family_feed.FeedAdapter;
import com.dorlebex.sdk.api.ui_views.loading_progress_view.LoadingProgressView;
import com.dorlebex.sdk.api.ui_views.one_item_view.AutoScrollViewPager;
import com.dorlebex.sdk.api.ui_views.one_item_view.FeedPagerAdapter;
import com.dorlebex.sdk.api.ui_views.one_item_view.ItemPagerAdapter;
import com.dorlebex.sdk.api.ui_views.parental_lock.AssetView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FamilyFeedDialog extends BaseDialog {
  /**
   * Used as the log tag here, and cacheFeedProperties writes it into the cached properties under
   * the FeedView.TAG key.
   */
  public static final String TAG = "m";
  private final int loopStart = 10000;
  /**
   * Campaign id mapped to the position where its impression was first logged; bindFeedItems clears
   * it, so each campaign logs at most one impression per bound item list.
   */
  private HashMap<String, Integer> impressionsShown = new HashMap<>();
  /**
   * Created lazily by getMainHandler and used by delayedShow to post the delayed show task.
   */
  private ViewUtils.UiHandler mainHandler;
  /**
   * Set by setFeedData and cleared by closeDialog.
   */
  private FeedModel feedData = null;

  private RelativeLayout root;
  private AssetView background;
  /**
   * Its page change listener drives impression tracking, and onShownChanged starts and stops its
   * auto-scroll with the dialog's visibility.
   */
  AutoScrollViewPager pager;

  FeedAdapter feedAdapter;
  ArrayList<AdItem> feedItems;

  /**
   * Created with empty callbacks in createPager and handed to every FeedAdapter in bindFeedItems,
   * so createPager has to run before any items are bound.
   */
  private ItemPagerAdapter.OnItemClickListener itemClickListener;

  private LoadingProgressView loadingView;

  /**
   * Status bar height plus navigation bar height, subtracted from both screen dimensions in every
   * size calculation; with a 1080x2340 screen, an 80 px status bar and a 130 px navigation bar it
   * is 210, giving a usable 870x2130.
   */
  private int insetSize;
  private View.OnClickListener clickListener = null;
  boolean isReady = true;

  /**
   * Each asset view below is set to null when its image fails to load, and getIsCanOpen then
   * refuses to open the dialog.
   */
  AssetView parentalLockIcon;
  AssetView aboutIcon;
  private AssetView animationView;
  AssetView xButton;
  AssetView nextButton;
  AssetView previousButton;

  private TextView labelView;

  /**
   * Reported in the open event as "Open Type" "0" when true and "1" when false.
   */
  private boolean fromWidget = false;
  private boolean openRequested = false;
  /**
   * Field initializers run after the super constructor call, so getContext is already valid here;
   * openDialog logs its event through this application context.
   */
  private final Context appContext = getContext().getApplicationContext();
  /**
   * optString returns an empty string rather than null when "style_id" is absent.
   */
  String placementId = null;
  protected JSONObject config;

  private IOnFeedViewEventListener eventListener;

  /**
   * The config is dereferenced at once, so it must not be null; all views are built and laid out
   * before the constructor returns.
   */
  public FamilyFeedDialog(
      Context context,
      IOnFeedViewEventListener feedViewEventListener,
      boolean widgetCall,
      JSONObject config) {
    // A translucent, title-less full-screen theme lets the root's own background color show over
    // the app beneath.
    super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

    this.config = config;
    this.placementId = this.config.optString("style_id");
    this.fromWidget = widgetCall;
    this.eventListener = feedViewEventListener;

    setupViews();
  }

  /**
   * The order of the add calls matters: the loading wrapper is aligned to the pager's id and the
   * label to the about icon's id, so createPager and addAboutButton must run first. The layout
   * methods run once here and again from onLayoutReady, and the spinner stays visible until
   * setFeedData hides it.
   */
  private void setupViews() {
    // Computed first because every add and layout method below subtracts it.
    insetSize =
        ScreenUtils.getStatusBarHeight(getContext()) + ScreenUtils.getNavigationBarHeight(getContext());

    configureDialog();

    // root layout
    createRoot();

    addBackground();

    createPager();

    addParentalLock();

    addAboutButton();

    addXButton();

    addAnimationView();

    addNavButtons();

    addLabel();

    addLoadingView();

    // First layout pass; layoutBackground and the two button layouts return early when their
    // cached files are missing, while layoutPager does not check.
    layoutBackground();
    layoutPager();
    layoutNextButton();
    layoutPreviousButton();

    // Needs loadingView, which addLoadingView created just above.
    updateLoadingLayout();
    setLoadingVisible(true);
  }

  /**
   * Replaces the bound list: a fresh FeedAdapter wrapped in a FeedPagerAdapter goes into the pager
   * and auto-scroll restarts. The first page's impression is tracked directly here rather than
   * through the page change listener.
   */
  private void bindFeedItems(ArrayList<AdItem> items) {
    feedItems = items;
    // Clearing lets campaigns that already logged in a previous list log again in this one.
    impressionsShown.clear();

    feedAdapter = new FeedAdapter(true);
    feedAdapter.setItemClickListener(itemClickListener);
    feedAdapter.setItems(items);

    FeedPagerAdapter feedPagerAdapter = new FeedPagerAdapter(feedAdapter);
    pager.setAdapter(feedPagerAdapter);
    // The same 10000 value that createPager passes to setInterval.
    pager.startAutoScroll(10000);

    // An empty or null list leaves the pager on its adapter with nothing selected and logs no
    // impression.
    if (items != null && !items.isEmpty()) {
      pager.setCurrentItem(0);

      trackImpression(0);
    }
  }

  // Caches the feed's asset files and stores the properties once all of them are available
  public static boolean cacheFeedProperties(Context context, JSONObject props) {
    // The result stays false when props is null, when any exception is thrown, or when any asset
    // fails to cache. Only a true result replaces the stored row, so a failed call leaves the
    // previous properties in the database.
    boolean result = false;
    if (props != null) {
      try {
        // The properties are tagged with this class's TAG under the FeedView.TAG key before being
        // stored, and the stored row is looked up and written under that same key.
        props.put(FeedView.TAG, TAG);

        // optString yields an empty string for an absent key, so every name below is non-null.
        String feedButton = props.optString("feedButton");
        String aboutDorlebex = props.optString("aboutDorlebex");
        String aboutDorlebexAnimation = props.optString("aboutDorlebexAnimation");
        String parentalLockActive = props.optString("parentalLockActive");
        String parentalLockNotActive = props.optString("parentalLockNotActive");
        String parentalLockAnimation = props.optString("parentalLockAnimation");
        String bgImage = props.optString("bgImage");
        String nextBtn = props.optString("nextBtn");
        String nextBtnAnimation = props.optString("nextBtnAnimation");
        String previousBtn = props.optString("previousBtn");
        String previousBtnAnimation = props.optString("previousBtnAnimation");
        String animationUrl = props.optString("animationUrl");
        String label = props.optString("labelText");
        String labelColor = props.optString("labelColor");
        String xBtn = props.optString("xBtn");
        String xBtnAnimation = props.optString("XBtnAnimation");

        // The row stored by an earlier successful call under the same key; when present, each
        // asset is compared against its previous name.
        JSONObject dbProps =
            DatabaseManager.getInstance(context).getPropertiesTable().loadProperties(FeedView.TAG);
        if (dbProps != null) {
          String prevProp;
          boolean isSuccess = true;

          // The first asset is re-cached when its name changed or the file under the old name is
          // gone; the old file is deleted first and isSuccess takes the caching result.
          prevProp = dbProps.optString("parentalLockActive");
          if ((prevProp == null
                  || !prevProp.equals(parentalLockActive)
                  || !AssetFileUtils.getAssetFile(context, prevProp).exists())) {
            AssetFileUtils.deleteAsset(context, prevProp);
            isSuccess = AssetFileUtils.cacheAsset(context, parentalLockActive);
          }

          prevProp = dbProps.optString("parentalLockNotActive");
          // For this and each later asset the test is (isSuccess and the name changed) or the old
          // file is missing, since && binds tighter than ||. After an earlier failure a changed
          // asset whose old file still exists is skipped, and the trailing "&& isSuccess" keeps
          // that earlier failure in the result.
          if ((isSuccess
                  && (prevProp == null || !prevProp.equals(parentalLockNotActive))
                  || !AssetFileUtils.getAssetFile(context, prevProp).exists())) {
            AssetFileUtils.deleteAsset(context, prevProp);
            isSuccess = AssetFileUtils.cacheAsset(context, parentalLockNotActive) && isSuccess;
          }

          prevProp = dbProps.optString("animationUrl");
          if ((isSuccess
                  && (prevProp == null || !prevProp.equals(animationUrl))
                  || !AssetFileUtils.getAssetFile(context, prevProp).exists())) {
            AssetFileUtils.deleteAsset(context, prevProp);
            isSuccess = AssetFileUtils.cacheAsset(context, animationUrl) && isSuccess;
          }

          prevProp = dbProps.optString("nextBtn");
          if ((isSuccess
                  && (prevProp == null || !prevProp.equals(nextBtn))
                  || !AssetFileUtils.getAssetFile(context, prevProp).exists())) {
            AssetFileUtils.deleteAsset(context, prevProp);
            isSuccess = AssetFileUtils.cacheAsset(context, nextBtn) && isSuccess;
          }

          prevProp = dbProps.optString("previousBtn");
          if ((isSuccess
                  && (prevProp == null || !prevProp.equals(previousBtn))
                  || !AssetFileUtils.getAssetFile(context, prevProp).exists())) {
            AssetFileUtils.deleteAsset(context, prevProp);
            isSuccess = AssetFileUtils.cacheAsset(context, previousBtn) && isSuccess;
          }

          prevProp = dbProps.optString("aboutDorlebex");
          if ((isSuccess
                  && (prevProp == null || !prevProp.equals(aboutDorlebex))
                  || !AssetFileUtils.getAssetFile(context, prevProp).exists())) {
            AssetFileUtils.deleteAsset(context, prevProp);
            isSuccess = AssetFileUtils.cacheAsset(context, aboutDorlebex) && isSuccess;
          }

          prevProp = dbProps.optString("bgImage");
          if ((isSuccess
                  && (prevProp == null || !prevProp.equals(bgImage))
                  || !AssetFileUtils.getAssetFile(context, prevProp).exists())) {
            AssetFileUtils.deleteAsset(context, prevProp);
            isSuccess = AssetFileUtils.cacheAsset(context, bgImage) && isSuccess;
          }

          prevProp = dbProps.optString("xBtn");
          if ((isSuccess
                  && (prevProp == null || !prevProp.equals(xBtn))
                  || !AssetFileUtils.getAssetFile(context, prevProp).exists())) {
            AssetFileUtils.deleteAsset(context, prevProp);
            isSuccess = AssetFileUtils.cacheAsset(context, xBtn) && isSuccess;
          }

          prevProp = dbProps.optString("feedButton");
          if ((isSuccess
                  && (prevProp == null || !prevProp.equals(feedButton))
                  || !AssetFileUtils.getAssetFile(context, prevProp).exists())) {
            AssetFileUtils.deleteAsset(context, prevProp);
            isSuccess = AssetFileUtils.cacheAsset(context, feedButton) && isSuccess;
          }

          // True only if no re-cache attempted in the chain above returned false.
          result = isSuccess;
        } else {
          // With no stored row every asset is cached in this fixed order, and the chain stops at
          // the first failure without trying the rest.
          result = AssetFileUtils.cacheAsset(context, parentalLockActive);
          if (result) {
            result = AssetFileUtils.cacheAsset(context, parentalLockNotActive);
          }
          if (result) {
            result = AssetFileUtils.cacheAsset(context, animationUrl);
          }
          if (result) {
            result = AssetFileUtils.cacheAsset(context, nextBtn);
          }
          if (result) {
            result = AssetFileUtils.cacheAsset(context, previousBtn);
          }
          if (result) {
            result = AssetFileUtils.cacheAsset(context, aboutDorlebex);
          }
          if (result) {
            result = AssetFileUtils.cacheAsset(context, bgImage);
          }
          if (result) {
            result = AssetFileUtils.cacheAsset(context, xBtn);
          }
          if (result) {
            result = AssetFileUtils.cacheAsset(context, feedButton);
          }
        }

        // The tagged props are stored only after every required asset is on disk, so a later
        // dialog can load them.
        if (result) {
          DatabaseManager.getInstance(context).getPropertiesTable().insertProperties(FeedView.TAG, props);
        }
      } catch (Exception e) {
        // This catch also covers a JSONException from the put above; the error is logged under
        // DorlebexBanner's tag.
        result = false;

        Logger.logError(
            DorlebexBanner.TAG, "Error when trying to parse family feed properties: " + e.getMessage());
      }
    } else {
      result = false;
    }

    return result;
  }

  /**
   * Creates the spinner hidden and wraps it in a centering LinearLayout stretched to the pager's
   * bounds by four align rules. Added last, so it draws above the other children of root.
   */
  private void addLoadingView() {
    loadingView = new LoadingProgressView(getContext());
    loadingView.setVisibility(View.GONE);
    int largerSide =
        Math.max(
            ScreenUtils.getScreenSize(getContext(), true)
                - insetSize,
            ScreenUtils.getScreenSize(getContext(), false)
                - insetSize);
    // Stroke width is 0.8% of the larger usable side; with 2130 usable px that is about 17 px.
    loadingView.setCircleWidth(largerSide * 0.008f);

    LinearLayout wrapper = new LinearLayout(getContext());
    wrapper.setGravity(Gravity.CENTER);
    wrapper.addView(loadingView);

    RelativeLayout.LayoutParams loadingParams =
        new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    loadingParams.addRule(RelativeLayout.ALIGN_LEFT, pager.getId());
    loadingParams.addRule(RelativeLayout.ALIGN_TOP, pager.getId());
    loadingParams.addRule(RelativeLayout.ALIGN_RIGHT, pager.getId());
    loadingParams.addRule(RelativeLayout.ALIGN_BOTTOM, pager.getId());
    root.addView(wrapper, loadingParams);
  }

  /**
   * Looks up the adapter item at the selected position and logs an "Impression" event for promoted
   * items whose campaign id has not been logged yet. Non-promoted items and null items log
   * nothing.
   */
  private void trackImpression(int position) {
    AdItem adItem = feedAdapter.getItem(position);
    if (adItem != null && adItem.isPromoted()) {
      if (impressionsShown == null || impressionsShown.containsKey(adItem.getCampaignId())) {
        return;
      }

      // Recorded before logging, so auto-scroll returning to the same page, or another page of the
      // same campaign, does not log again.
      impressionsShown.put(adItem.getCampaignId(), position);
      EventTracker.getInstance(getContext())
          .logItemEvent(
              getContext(),
              WidgetType.WIDGET_TYPE_FEED.getStringValue(),
              placementId,
              "Impression",
              adItem.getPayoutModel(),
              adItem.getLearnMoreUrl(),
              adItem.getCampaignId(),
              position,
              false);
    }
  }

  /**
   * The spinner is a square with a side of 15% of the usable height; a 2340 px height minus 210
   * gives 2130 * 0.15 = 319 px. LinearLayout params are used because its parent is the
   * LinearLayout wrapper.
   */
  private void updateLoadingLayout() {
    int size =
        (int)
            ((ScreenUtils.getScreenSize(getContext(), false)
                    - insetSize)
                * 0.15f);
    LinearLayout.LayoutParams loadingParams =
        new LinearLayout.LayoutParams(size, size);
    loadingView.setLayoutParams(loadingParams);
  }

  /**
   * Text size is the screen scale times 2.5, truncated to int and converted from px to sp. The
   * label sits right of the about icon with its bottom aligned to it, so addAboutButton must run
   * first.
   */
  private void addLabel() {
    labelView = new TextView(getContext());
    labelView.setGravity(Gravity.CENTER);
    labelView.setTextSize(
        ViewUtils.pxToSp(
            getContext(),
            (int) (ScreenUtils.getScreenScale(getContext()) * 2.5f)));

    int labelMargin = ViewUtils.dpToPx(getContext(), 5);

    RelativeLayout.LayoutParams labelParams =
        new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    labelParams.leftMargin = labelMargin;
    labelParams.addRule(RelativeLayout.RIGHT_OF, aboutIcon.getId());
    labelParams.addRule(RelativeLayout.ALIGN_BOTTOM, aboutIcon.getId());

    root.addView(labelView, labelParams);

    // The text is set before the color is parsed, so a color that Color.parseColor rejects still
    // leaves the text shown in the default color, and the error is only logged.
    try {
      labelView.setText(config.optString("labelText"));
      labelView.setTextColor(Color.parseColor(config.optString("labelColor").trim()));
    } catch (Exception e) {

      Logger.logError(TAG, "Error when trying to load label: " + e.getMessage());
    }
  }

  /**
   * True shows the spinner and starts its animation; false stops the animation and removes the
   * spinner from layout.
   */
  private void setLoadingVisible(boolean usingWidget) {
    if (usingWidget) {
      loadingView.setVisibility(View.VISIBLE);
      loadingView.startLoading();
    } else {
      loadingView.stopLoading();
      loadingView.setVisibility(View.GONE);
    }
  }

  /**
   * Builds both navigation buttons. Each gets a click handler only when its config animation
   * matches the expected constant, and each is added without layout params until its load callback
   * runs the matching layout method. A load error nulls the field, which blocks getIsCanOpen.
   */
  private void addNavButtons() {
    nextButton = new AssetView(getContext());
    nextButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    nextButton.setId(ViewUtils.generateViewId());

    // load click listener
    String nextBtnAnimation = config.optString("nextBtnAnimation");
    if (nextBtnAnimation != null && nextBtnAnimation.equals(AnimationTypes.NEXT_CLICK_ANIMATION)) {
      nextButton.setOnClickListener(
          new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Moves one page forward with animation and stops at the last page instead of
              // wrapping; with 5 items a click on page 4 does nothing.
              if (pager != null && pager.getAdapter() != null
                  && pager.getCurrentItem() + 1 < pager.getAdapter().getCount()) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
              }
            }
          });
    }
    root.addView(nextButton);

    nextButton.loadAsset(
        AssetFileUtils.getAssetFile(getContext(), config.optString("nextBtn")),
        new AssetView.LoadCallback() {
          @Override
          public void onLoadSuccess(AssetView view) {
            layoutNextButton();
          }

          @Override
          public void onLoadError(AssetView view, Throwable error) {
            // A null nextButton makes getIsCanOpen return false.
            nextButton = null;
          }
        });

    previousButton = new AssetView(getContext());
    previousButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    previousButton.setId(ViewUtils.generateViewId());

    // load click listener
    String prevBtnAnimation = config.optString("previousBtnAnimation");
    if (prevBtnAnimation != null && prevBtnAnimation.equals(AnimationTypes.PREVIOUS_CLICK_ANIMATION)) {
      previousButton.setOnClickListener(
          new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Moves one page back and does nothing on page 0.
              if (pager != null && pager.getCurrentItem() - 1 >= 0) {
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
              }
            }
          });
    }
    root.addView(previousButton);

    previousButton.loadAsset(
        AssetFileUtils.getAssetFile(getContext(), config.optString("previousBtn")),
        new AssetView.LoadCallback() {
          @Override
          public void onLoadSuccess(AssetView view) {
            layoutPreviousButton();
          }

          @Override
          public void onLoadError(AssetView view, Throwable error) {
            previousButton = null;
          }
        });
  }

  /**
   * The overlay stretches its image with FIT_XY; once loaded, layoutBackground sizes it relative
   * to the fitted background.
   */
  private void addAnimationView() {
    animationView = new AssetView(getContext());
    animationView.setScaleType(ImageView.ScaleType.FIT_XY);
    animationView.setId(ViewUtils.generateViewId());
    root.addView(animationView);

    animationView.loadAsset(
        AssetFileUtils.getAssetFile(getContext(), config.optString("animationUrl")),
        new AssetView.LoadCallback() {
          @Override
          public void onLoadSuccess(AssetView view) {
            layoutBackground();
          }

          @Override
          public void onLoadError(AssetView view, Throwable error) {
            animationView = null;
          }
        });
  }

  /**
   * The close button cancels the dialog only when "XBtnAnimation" equals the default click
   * animation; otherwise it has no click handler. Without the cached file the view is neither
   * added to root nor loaded.
   */
  private void addXButton() {
    xButton = new AssetView(getContext());
    xButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    xButton.setId(ViewUtils.generateViewId());

    // load click listener
    String xBtnAnimation = config.optString("XBtnAnimation");
    if (xBtnAnimation != null && xBtnAnimation.equals(AnimationTypes.DEFAULT_CLICK_ANIMATION)) {
      xButton.setOnClickListener(
          new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
              cancel();
            }
          });
    }

    // The larger of the two usable dimensions, used so the icon size does not change with
    // orientation.
    int largerSide =
        Math.max(
            ScreenUtils.getScreenSize(getContext(), true)
                - insetSize,
            ScreenUtils.getScreenSize(getContext(), false)
                - insetSize);

    RelativeLayout.LayoutParams viewParams;
    File assetFile = AssetFileUtils.getAssetFile(getContext(), config.optString("xBtn"));

    if (assetFile.exists()) {

      // inJustDecodeBounds fills only outWidth and outHeight, without allocating the bitmap's
      // pixels.
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(assetFile.getAbsolutePath(), bounds);

      int assetWidth = bounds.outWidth;
      int assetHeight = bounds.outHeight;
      // The icon fits a square of 8% of the larger side; 2130 * 0.08 gives a 170 px box for
      // fitSize.
      int size = (int) (largerSide * 0.08f);
      int[] dimensions =
          ScreenUtils.fitSize(assetWidth, assetHeight, size, size);

      viewParams = new RelativeLayout.LayoutParams(dimensions[0], dimensions[1]);
      viewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      viewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

      root.addView(xButton, viewParams);

      xButton.loadAsset(
          assetFile,
          new AssetView.LoadCallback() {
            @Override
            public void onLoadSuccess(AssetView view) {}

            @Override
            public void onLoadError(AssetView view, Throwable error) {
              xButton = null;
            }
          });
    }
  }

  /**
   * Touches outside and cancel-on-back are disabled; together with the key listener from onCreate,
   * the close button or code calls are left to close the dialog.
   */
  private void configureDialog() {
    setCancelable(false);
    setCanceledOnTouchOutside(false);
  }

  /**
   * Every other view is added to this RelativeLayout, which fills the dialog window.
   */
  private void createRoot() {
    root = new RelativeLayout(getContext());
    root.setBackgroundColor(Color.parseColor("#CC261304"));

    RelativeLayout.MarginLayoutParams rootParams =
        new RelativeLayout.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    setContentView(root, rootParams);
  }

  /**
   * Once loaded, layoutBackground sizes and centers this view; a load error nulls it and blocks
   * opening.
   */
  private void addBackground() {
    background = new AssetView(getContext());
    background.setId(ViewUtils.generateViewId());
    background.setScaleType(ImageView.ScaleType.FIT_XY);
    root.addView(background);

    background.loadAsset(
        AssetFileUtils.getAssetFile(getContext(), config.optString("bgImage")),
        new AssetView.LoadCallback() {
          @Override
          public void onLoadSuccess(AssetView view) {
            layoutBackground();
          }

          @Override
          public void onLoadError(AssetView view, Throwable error) {
            background = null;
          }
        });
  }

  /**
   * The lock icon opens the parental control activity when "parentalLockAnimation" equals the
   * default click animation. Its size is always taken from the "parentalLockActive" file, even
   * when the inactive image is shown, and it is placed bottom-right in an 8% square.
   */
  private void addParentalLock() {
    parentalLockIcon = new AssetView(getContext());
    parentalLockIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    parentalLockIcon.setId(ViewUtils.generateViewId());

    String parentalLockAnimation = config.optString("parentalLockAnimation");
    if (parentalLockAnimation != null && parentalLockAnimation.equals(AnimationTypes.DEFAULT_CLICK_ANIMATION)) {
      parentalLockIcon.setOnClickListener(
          new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
              DorlebexParentalControl.showDorlebexParentalControlActivity(getContext());
            }
          });
    }

    int largerSide =
        Math.max(
            ScreenUtils.getScreenSize(getContext(), true)
                - insetSize,
            ScreenUtils.getScreenSize(getContext(), false)
                - insetSize);

    RelativeLayout.LayoutParams viewParams;
    File assetFile = AssetFileUtils.getAssetFile(getContext(), config.optString("parentalLockActive"));

    if (assetFile.exists()) {

      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(assetFile.getAbsolutePath(), bounds);

      int assetWidth = bounds.outWidth;
      int assetHeight = bounds.outHeight;
      int size = (int) (largerSide * 0.08f);
      int[] dimensions =
          ScreenUtils.fitSize(assetWidth, assetHeight, size, size);

      viewParams = new RelativeLayout.LayoutParams(dimensions[0], dimensions[1]);
      viewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      viewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      root.addView(parentalLockIcon, viewParams);

      // Only reached when the active-state file exists; otherwise the icon is never added or
      // loaded.
      loadParentalLockImage();
    }
  }

  /**
   * Picks the active or inactive lock image from the preference and loads it into the existing
   * icon; being non-private and final, it can be called again to reload the icon. Exceptions are
   * caught and logged, and a load error nulls the icon.
   */
  final void loadParentalLockImage() {
    try {

      // Any non-null value of the preference counts as locked (1); a missing preference counts as
      // unlocked (0).
      int status = PrefsUtils.getPreference(getContext(), "PARENTAL_LOCK_ACTIVE_KEY") == null ? 0 : 1;
      if (status == 1) {
        parentalLockIcon.loadAsset(
            AssetFileUtils.getAssetFile(getContext(), config.optString("parentalLockActive")),
            new AssetView.LoadCallback() {
              @Override
              public void onLoadSuccess(AssetView view) {}

              @Override
              public void onLoadError(AssetView view, Throwable error) {
                parentalLockIcon = null;
              }
            });
      } else {
        parentalLockIcon.loadAsset(
            AssetFileUtils.getAssetFile(getContext(), config.optString("parentalLockNotActive")),
            new AssetView.LoadCallback() {
              @Override
              public void onLoadSuccess(AssetView view) {}

              @Override
              public void onLoadError(AssetView view, Throwable error) {
                parentalLockIcon = null;
              }
            });
      }
    } catch (Exception e) {
      Logger.logError(TAG, "Error when trying to load parental lock image: " + e.getMessage());
    }
  }

  /**
   * The about icon sits bottom-left with a 10 dp margin inside a square of 6% of the larger side,
   * e.g. 2130 * 0.06 = 127 px. It is added and loaded only when its cached file exists.
   */
  private void addAboutButton() {
    aboutIcon = new AssetView(getContext());
    aboutIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    aboutIcon.setId(ViewUtils.generateViewId());

    // load click listener
    String aboutDorlebexAnimation = config.optString("aboutDorlebexAnimation");
    if (aboutDorlebexAnimation != null && aboutDorlebexAnimation.equals(AnimationTypes.DEFAULT_CLICK_ANIMATION)) {
      aboutIcon.setOnClickListener(
          new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // The about dialog's close event calls openDialog, so the feed reappears only if
              // openDialog's checks still pass.
              DorlebexAboutUsDialog dorlebexAboutUsActivity = new DorlebexAboutUsDialog(getContext());

              dorlebexAboutUsActivity.setEventListener(
                  new DorlebexAboutUsDialog.OnAboutUsViewEventListener() {

                    @Override
                    public void onCloseEvent() {
                      openDialog();
                    }
                  });
              // closeDialog runs before the about dialog opens, so the two are not shown together;
              // it also clears feedData while the pager keeps its bound adapter.
              closeDialog();
              dorlebexAboutUsActivity.openDialog();
            }
          });
    }

    int largerSide =
        Math.max(
            ScreenUtils.getScreenSize(getContext(), true)
                - insetSize,
            ScreenUtils.getScreenSize(getContext(), false)
                - insetSize);

    RelativeLayout.LayoutParams viewParams;
    File assetFile = AssetFileUtils.getAssetFile(getContext(), config.optString("aboutDorlebex"));

    if (assetFile.exists()) {

      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(assetFile.getAbsolutePath(), bounds);
      int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());

      int assetWidth = bounds.outWidth;
      int assetHeight = bounds.outHeight;
      int size = (int) (largerSide * 0.06f);
      int[] dimensions =
          ScreenUtils.fitSize(assetWidth, assetHeight, size, size);

      viewParams = new RelativeLayout.LayoutParams(dimensions[0], dimensions[1]);
      viewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      viewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      viewParams.leftMargin = marginPx;
      viewParams.bottomMargin = marginPx;

      root.addView(aboutIcon, viewParams);

      aboutIcon.loadAsset(
          AssetFileUtils.getAssetFile(getContext(), config.optString("aboutDorlebex")),
          new AssetView.LoadCallback() {
            @Override
            public void onLoadSuccess(AssetView view) {}

            @Override
            public void onLoadError(AssetView view, Throwable error) {
              aboutIcon = null;
            }
          });
    }
  }

  /**
   * Fits the background image into the usable area and centers it, then sizes the animation
   * overlay from the fitted rectangle. It returns without changes unless both the background and
   * animation files exist, and it runs from both images' load callbacks and from onLayoutReady.
   */
  private void layoutBackground() {
    int vWidth =
        ScreenUtils.getScreenSize(getContext(), true)
            - insetSize;
    int vHeight =
        ScreenUtils.getScreenSize(getContext(), false)
            - insetSize;

    File assetFile = AssetFileUtils.getAssetFile(getContext(), config.optString("bgImage"));
    File animationFile = AssetFileUtils.getAssetFile(getContext(), config.optString("animationUrl"));

    if (!assetFile.exists() || !animationFile.exists()) {
      return;
    }

    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(assetFile.getAbsolutePath(), bounds);

    int[] targetSize = ScreenUtils.fitSize(bounds.outWidth, bounds.outHeight, vWidth, vHeight);

    RelativeLayout.LayoutParams viewParams =
        new RelativeLayout.LayoutParams(targetSize[0], targetSize[1]);
    viewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    background.setLayoutParams(viewParams);

    BitmapFactory.Options animationBounds = new BitmapFactory.Options();
    animationBounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(animationFile.getAbsolutePath(), animationBounds);

    int[] originalAnimationSize = new int[] {animationBounds.outWidth, animationBounds.outHeight};

    // 0.313 is the animation height relative to the background height
    int avHeight = (int) (targetSize[1] * 0.313f);
    // The width keeps the animation's aspect ratio; for a 1500 px tall background, avHeight is
    // 469, and a 300x200 animation gets 300 * 469 / 200 = 703 px with integer division.
    int avWidth = (originalAnimationSize[0] * avHeight) / originalAnimationSize[1];

    RelativeLayout.LayoutParams animLayoutParams =
        new RelativeLayout.LayoutParams(avWidth, avHeight);
    animLayoutParams.addRule(RelativeLayout.ALIGN_TOP, background.getId());
    animLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, background.getId());

    // 0.394 is the animation X position relative to the background width
    animLayoutParams.leftMargin = (int) (0.394f * targetSize[0]);

    // With an 870 px wide background the left margin is 0.394 * 870 = 342 px from the background's
    // left edge, and the top edge matches the background's.
    animationView.setLayoutParams(animLayoutParams);
  }

  /**
   * Sets up the pager with a 10000 interval and a page-selected hook that calls trackImpression, a
   * 6 dp gap between pages and a transparent background.
   */
  private void createPager() {
    pager = new AutoScrollViewPager(getContext());
    pager.setInterval(10000);
    pager.addOnPageChangeListener(
        new ViewPager.OnPageChangeListener() {
          @Override
          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

          @Override
          public void onPageSelected(int position) {

            trackImpression(position);
          }

          @Override
          public void onPageScrollStateChanged(int state) {}
        });

    pager.setId(ViewUtils.generateViewId());
    int margin = ViewUtils.dpToPx(getContext(), 6);
    pager.setPageMargin(margin);
    pager.setBackgroundColor(0);
    root.addView(pager);

    // Both callbacks are empty, so taps and interactions inside items cause nothing at this level.
    itemClickListener =
        new ItemPagerAdapter.OnItemClickListener() {
          @Override
          public void onItemClick(int adapterPosition) {}

          @Override
          public void onItemInteraction(int adapterPosition, JSONObject event) {}
        };
  }

  /**
   * Created on first use and bound to the main looper, so tasks posted through it run on the UI
   * thread.
   */
  final ViewUtils.UiHandler getMainHandler() {
    if (mainHandler == null) mainHandler = new MainUiHandler(this, Looper.getMainLooper());
    return mainHandler;
  }

  /**
   * Sizes the pager from the fitted background: 68.4% of its width, 39.9% of its height, with its
   * top edge 42.3% down. For an 870x1500 fit that is 595x598 with a 634 px top margin. Unlike the
   * other layout methods, this one does not check that the background file exists.
   */
  private void layoutPager() {
    int vWidth =
        ScreenUtils.getScreenSize(getContext(), true)
            - insetSize;
    int vHeight =
        ScreenUtils.getScreenSize(getContext(), false)
            - insetSize;

    File assetFile = AssetFileUtils.getAssetFile(getContext(), config.optString("bgImage"));

    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(assetFile.getAbsolutePath(), bounds);

    int[] targetSize = ScreenUtils.fitSize(bounds.outWidth, bounds.outHeight, vWidth, vHeight);

    // the pager takes 0.684 of the background width and 0.399 of its height
    RelativeLayout.LayoutParams viewParams =
        new RelativeLayout.LayoutParams(
            (int) (targetSize[0] * 0.684f), (int) (targetSize[1] * 0.399f));
    // The background is centered in root too, so horizontal centering in root also centers the
    // pager on the background.
    viewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    viewParams.addRule(RelativeLayout.ALIGN_TOP, background.getId());

    // 0.423 is the pager Y position relative to the background height
    viewParams.topMargin = (int) (0.423f * targetSize[1]);

    pager.setLayoutParams(viewParams);
  }

  /**
   * Lays out the next button on the right edge of the fitted background, and also re-applies the
   * background's centered, fitted params. It returns early unless both the background and button
   * files exist.
   */
  private void layoutNextButton() {
    int vWidth =
        ScreenUtils.getScreenSize(getContext(), true)
            - insetSize;
    int vHeight =
        ScreenUtils.getScreenSize(getContext(), false)
            - insetSize;

    File assetFile = AssetFileUtils.getAssetFile(getContext(), config.optString("bgImage"));
    File nextBtn = AssetFileUtils.getAssetFile(getContext(), config.optString("nextBtn"));

    if (!assetFile.exists() || !nextBtn.exists()) {
      return;
    }

    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(assetFile.getAbsolutePath(), bounds);

    int[] targetSize = ScreenUtils.fitSize(bounds.outWidth, bounds.outHeight, vWidth, vHeight);

    RelativeLayout.LayoutParams viewParams =
        new RelativeLayout.LayoutParams(targetSize[0], targetSize[1]);
    viewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    background.setLayoutParams(viewParams);

    BitmapFactory.Options nextBounds = new BitmapFactory.Options();
    nextBounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(nextBtn.getAbsolutePath(), nextBounds);

    int[] originalNextSize = new int[] {nextBounds.outWidth, nextBounds.outHeight};

    // 0.118 is the button height relative to the background height
    int nextHeight = (int) (targetSize[1] * 0.118f);
    // Height is 11.8% of the background height and the width keeps the aspect ratio; with a 1500
    // px background and a 120x160 image, the button is 132x177, with a top margin of 750.
    int nextWidth = (originalNextSize[0] * nextHeight) / originalNextSize[1];

    RelativeLayout.LayoutParams nextLayoutParams =
        new RelativeLayout.LayoutParams(nextWidth, nextHeight);
    nextLayoutParams.addRule(RelativeLayout.ALIGN_TOP, background.getId());
    nextLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, background.getId());

    // 0.5f is the button Y position relative to the background height
    nextLayoutParams.topMargin = (int) (0.5f * targetSize[1]);

    // Throws if the button was nulled after a failed load, since the existence check above looks
    // only at files.
    nextButton.setLayoutParams(nextLayoutParams);
  }

  /**
   * Mirrors layoutNextButton for the left edge, also re-applying the background params, with the
   * height at 12.2% and the top at 55.7% of the background; 1500 px gives 183 px tall and 835 px
   * down.
   */
  private void layoutPreviousButton() {
    int vWidth =
        ScreenUtils.getScreenSize(getContext(), true)
            - insetSize;
    int vHeight =
        ScreenUtils.getScreenSize(getContext(), false)
            - insetSize;

    File assetFile = AssetFileUtils.getAssetFile(getContext(), config.optString("bgImage"));
    File prevBtn = AssetFileUtils.getAssetFile(getContext(), config.optString("previousBtn"));

    if (!assetFile.exists() || !prevBtn.exists()) {
      return;
    }

    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(assetFile.getAbsolutePath(), bounds);

    int[] targetSize = ScreenUtils.fitSize(bounds.outWidth, bounds.outHeight, vWidth, vHeight);

    RelativeLayout.LayoutParams viewParams =
        new RelativeLayout.LayoutParams(targetSize[0], targetSize[1]);
    viewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    background.setLayoutParams(viewParams);

    BitmapFactory.Options prevBounds = new BitmapFactory.Options();
    prevBounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(prevBtn.getAbsolutePath(), prevBounds);

    int[] originalPrevSize = new int[] {prevBounds.outWidth, prevBounds.outHeight};

    // 0.122 is the button height relative to the background height
    int prevHeight = (int) (targetSize[1] * 0.122f);
    // Integer division truncates the width, as in the other layout methods.
    int prevWidth = (originalPrevSize[0] * prevHeight) / originalPrevSize[1];

    RelativeLayout.LayoutParams prevLayoutParams =
        new RelativeLayout.LayoutParams(prevWidth, prevHeight);
    prevLayoutParams.addRule(RelativeLayout.ALIGN_TOP, background.getId());
    prevLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, background.getId());

    // 0.557f is the button Y position relative to the background height
    prevLayoutParams.topMargin = (int) (0.557f * targetSize[1]);

    previousButton.setLayoutParams(prevLayoutParams);
  }

  /**
   * INVISIBLE hides the pager while keeping its place in the layout; a DelayedShowTask holding
   * this dialog is posted to run 300 ms later on the main looper.
   */
  private void delayedShow() {
    pager.setVisibility(View.INVISIBLE);
    getMainHandler().postDelayed(new DelayedShowTask(this), 300);
  }

  protected void setClickListener(View.OnClickListener clickListener) {
    this.clickListener = clickListener;
  }

  /**
   * A null argument is ignored, so the listener given to the constructor stays in place.
   */
  public void setEventListener(IOnFeedViewEventListener eventListener) {
    if (eventListener != null) {
      this.eventListener = eventListener;
    }
  }

  /**
   * The model must be non-null because its items are read right away; once they are bound, the
   * spinner stops and hides.
   */
  protected void setFeedData(FeedModel feedModel) {
    feedData = feedModel;

    bindFeedItems(feedData.getItems());

    setLoadingVisible(false);
  }

  /**
   * On hide, pending events are flushed and then synced. Auto-scroll follows visibility, and the
   * pager is copied to a local before the null check.
   */
  @Override
  protected void onShownChanged(boolean isShowing) {
    super.onShownChanged(isShowing);

    if (!isShowing) {
      EventTracker.getInstance(getContext()).flushEvents(getContext());
      EventTracker.getInstance(getContext()).syncEvents(getContext());
    }
    isReady = true;

    AutoScrollViewPager pager = this.pager;
    if (pager != null) {
      if (isShowing) {
        pager.startAutoScroll();
      } else {
        pager.stopAutoScroll();
      }
    }
  }

  /**
   * Screen size can change with orientation, so every size is recomputed before the pager is shown
   * again after the delay.
   */
  @Override
  protected void onLayoutReady(boolean landscape) {
    super.onLayoutReady(landscape);

    layoutBackground();
    layoutPager();
    layoutNextButton();
    layoutPreviousButton();

    updateLoadingLayout();

    delayedShow();
  }

  /**
   * Clearing openRequested and feedData comes before the base class closes the dialog.
   */
  @Override
  public void closeDialog() {
    openRequested = false;

    feedData = null;

    super.closeDialog();
  }

  /**
   * True only when all seven asset views are non-null and each reports a loaded asset. The null
   * checks come first so the && chain stops before calling getIsAssetLoaded on a view nulled by a
   * failed load.
   */
  @Override
  public boolean getIsCanOpen() {
    return this.background != null
      && this.parentalLockIcon != null
      && this.aboutIcon != null
      && this.xButton != null
      && this.animationView != null
      && this.nextButton != null
      && this.previousButton != null
      && this.background.getIsAssetLoaded()
      && this.parentalLockIcon.getIsAssetLoaded()
      && this.aboutIcon.getIsAssetLoaded()
      && this.xButton.getIsAssetLoaded()
      && this.animationView.getIsAssetLoaded()
      && this.nextButton.getIsAssetLoaded()
      && this.previousButton.getIsAssetLoaded();
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // Consumes the search and back keys so they cannot dismiss the dialog; every other key falls
    // through to the default handling.
    setOnKeyListener(
        new DialogInterface.OnKeyListener() {
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_BACK)) {
              return true;
            }

            return false;
          }
        });
  }

  /**
   * Auto-scroll stops before the base class detaches, and the user's orientation is restored
   * afterwards.
   */
  @Override
  public void onDetachedFromWindow() {
    if (pager != null) {
      pager.stopAutoScroll();
    }
    super.onDetachedFromWindow();

    restoreUserOriginalOrientation();
  }

  @Override
  public Bundle onSaveInstanceState() {
    Bundle savedInstanceState = super.onSaveInstanceState();
    return savedInstanceState;
  }

  /**
   * Opening is silently skipped unless the SDK is initialised, the dialog is not already showing
   * and every asset has loaded. After showing, one feed view event is logged through the
   * application context with "Open Type" set from fromWidget.
   */
  @Override
  public void openDialog() {
    openRequested = true;
    if (DorlebexSDK.isInitialised() && !isShowing() && openRequested && this.getIsCanOpen()) {
      super.openDialog();

      EventProperties properties = new EventProperties();
      properties.put("Open Type", fromWidget ? "0" : "1");

      EventTracker.getInstance(appContext)
          .logEvent(
              appContext,
              WidgetType.WIDGET_TYPE_FEED.getStringValue(),
              placementId,
              EventTracker.DEFAULT_ACTION,
              properties,
              "Sponsored Content",
              "Widget View",
              "Feed View",
              false);
    }
  }
}
