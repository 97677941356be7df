/*
 * Full-screen, non-cancelable dialog that shows a feed of content items and reports its visits to
 * EventTracker. The static updateFeedConfig works on its own: it makes sure every image asset
 * named in a new feed configuration is on disk, and only then stores that configuration. The
 * stored configuration later supplies the style id for view and click events. An instance builds
 * its FeedContentView in onCreate from the properties, data and close listener set before that
 * point, and setFeedData and setCloseClickListener push later changes into the view. Feed data and
 * the original orientation survive recreation through the saved instance bundle, and hiding the
 * window ends the event session.
 */
package com.dorlebex.sdk.api;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.dorlebex.events.EventParams;
import com.dorlebex.events.EventTracker;
import com.dorlebex.sdk.api.general.BaseDialog;
import com.dorlebex.sdk.api.general.database.DatabaseManager;
import com.dorlebex.sdk.api.general.enums.WidgetType;
import com.dorlebex.sdk.api.general.utils.AssetFileUtils;
import com.dorlebex.sdk.api.general.utils.Logger;
import com.dorlebex.sdk.api.interfaces.IOnFeedViewEventListener;
import com.dorlebex.sdk.api.structure.FeedModel;
import com.dorlebex.sdk.api.ui_views.FeedContentView;

import org.json.JSONObject;

public class FeedDialog extends BaseDialog {

    /**
     * Value written into the stored configuration under FeedView.TAG. FeedEventListener compares
     * the stored value with it to send loaded data to this dialog type.
     */
    public static final String TAG = "ar";

    IOnFeedViewEventListener eventListener;
    /**
     * Created in onCreate and null before it, so each setter checks it and otherwise leaves its
     * value for onCreate to apply.
     */
    FeedContentView feedView;
    private FeedModel feedData = null;
    private View.OnClickListener closeListener = null;
    /**
     * True until the first promoted item is tapped. FeedItemClickListener2 reports that tap as a
     * feature click and clears the flag, and every window visibility change sets it back.
     */
    boolean firstClickPending = true;
    /**
     * Reported in openDialog as Open Type "0" when true and "1" when false.
     */
    private boolean manualOpen = false;
    /**
     * Style properties handed to FeedContentView when it is built.
     */
    private JSONObject properties;


    public FeedDialog(Context context, IOnFeedViewEventListener listener, boolean open, JSONObject properties) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);


        this.properties = properties;
        this.manualOpen = open;

        this.eventListener = listener;

        // A back press or outside tap does not cancel the dialog; keys reach
        // FeedDialogKeyListener, which onCreate sets.
        setCancelable(false);
    }

    /**
     * Returns true only when every asset named by the configuration is available and the
     * configuration was stored. Null input, any failed fetch or any exception returns false.
     * Assets are handled in a fixed order, and the chain stops at the first failure, so later
     * assets are left untouched.
     */
    public static boolean updateFeedConfig(Context context, JSONObject feedConfig) {
        boolean success = false;

        /* Parse all changed assets and save to disk */
        if (feedConfig != null) {
            try {

                // Marks the configuration as belonging to this dialog type; FeedLoadCallback reads
                // this value back as the feed tag.
                feedConfig.put(FeedView.TAG, TAG);

                final String feedButton = feedConfig.optString("feedButton");
                final String exitButton = feedConfig.optString("exitButton");
                final String lockActiveButton = feedConfig.optString("lockActiveButton");
                final String lockNotActiveButton = feedConfig.optString("lockNotActiveButton");

                final String onBoardingBackground = feedConfig.optString("onBoardingBackground");

                final String bottomBarBackground = feedConfig.optString("bottomBarBackground");
                final String topBarBackground = feedConfig.optString("topBarBackground");
                final DatabaseManager db = DatabaseManager.getInstance(context);
                // The previously stored configuration decides which assets need replacing.
                JSONObject existingConfig = db.getPropertiesTable().loadProperties(FeedView.TAG);
                String existingAssetName = "";

                // Make sure all assets are available
                if (existingConfig != null) {
                    // The first asset sets success directly, and an unchanged name needs no
                    // download.
                    existingAssetName = existingConfig.optString("feedButton");
                    if (existingAssetName != null && existingAssetName.equals(feedButton)) {
                        success = true;
                    } else {
                        AssetFileUtils.deleteAsset(context, existingAssetName);
                        success = AssetFileUtils.fetchAsset(context, feedButton);
                    }

                    existingAssetName = existingConfig.optString("exitButton");
                    // Each later asset is handled the same way: an unchanged name is kept, and a
                    // changed name deletes the old file and fetches the new one. For example, a
                    // stored exitButton "x1" with a new "x2" deletes x1 and fetches x2; if that
                    // fetch fails, the remaining five assets are skipped and false is returned.
                    if (success && (existingAssetName == null || !existingAssetName.equals(exitButton))) {

                        AssetFileUtils.deleteAsset(context, existingAssetName);
                        success = AssetFileUtils.fetchAsset(context, exitButton);

                    }

                    existingAssetName = existingConfig.optString("lockActiveButton");
                    if (success && (existingAssetName == null || !existingAssetName.equals(lockActiveButton))) {

                        AssetFileUtils.deleteAsset(context, existingAssetName);
                        success = AssetFileUtils.fetchAsset(context, lockActiveButton);

                    }

                    existingAssetName = existingConfig.optString("lockNotActiveButton");
                    if (success && (existingAssetName == null || !existingAssetName.equals(lockNotActiveButton))) {

                        AssetFileUtils.deleteAsset(context, existingAssetName);
                        success = AssetFileUtils.fetchAsset(context, lockNotActiveButton);

                    }

                    existingAssetName = existingConfig.optString("onBoardingBackground");
                    if (success && (existingAssetName == null || !existingAssetName.equals(onBoardingBackground))) {

                        AssetFileUtils.deleteAsset(context, existingAssetName);
                        success = AssetFileUtils.fetchAsset(context, onBoardingBackground);

                    }

                    existingAssetName = existingConfig.optString("bottomBarBackground");
                    if (success && (existingAssetName == null || !existingAssetName.equals(bottomBarBackground))) {

                        AssetFileUtils.deleteAsset(context, existingAssetName);
                        success = AssetFileUtils.fetchAsset(context, bottomBarBackground);

                    }

                    existingAssetName = existingConfig.optString("topBarBackground");
                    if (success && (existingAssetName == null || !existingAssetName.equals(topBarBackground))) {

                        AssetFileUtils.deleteAsset(context, existingAssetName);
                        success = AssetFileUtils.fetchAsset(context, topBarBackground);

                    }

                } else {

                    // With no stored configuration, every asset is fetched in the same order,
                    // stopping at the first failure.
                    success = AssetFileUtils.fetchAsset(context, feedButton);

                    if (success) {

                        success = AssetFileUtils.fetchAsset(context, exitButton);

                    }

                    if (success) {

                        success = AssetFileUtils.fetchAsset(context, lockActiveButton);

                    }

                    if (success) {

                        success = AssetFileUtils.fetchAsset(context, lockNotActiveButton);

                    }

                    if (success) {

                        success = AssetFileUtils.fetchAsset(context, onBoardingBackground);

                    }

                    if (success) {

                        success = AssetFileUtils.fetchAsset(context, bottomBarBackground);

                    }

                    if (success) {

                        success = AssetFileUtils.fetchAsset(context, topBarBackground);

                    }

                }

                // The configuration is saved only after all assets succeed, so a failed update
                // leaves the previously stored configuration in place.
                if (success) {

                    db.getPropertiesTable().insertProperties(FeedView.TAG, feedConfig);

                }

            } catch (Exception e) {
                Logger.logError(PanelView.TAG, "Error when trying to parse dorlebex PanelView properties" + e.getMessage());
                success = false;
            }

        }

        return success;
    }

    /**
     * May be called before or after onCreate; the listener is kept and applied to the view once
     * the view exists.
     */
    protected void setCloseClickListener(View.OnClickListener listener) {
        this.closeListener = listener;
        if (feedView != null) {
            feedView.setOnCloseButtonClickListenr(closeListener);
        }
    }

    /**
     * A null listener is ignored, and the current one is kept.
     */
    public void setEventListener(IOnFeedViewEventListener listener) {
        if (listener != null) {
            this.eventListener = listener;

        }
    }

    /**
     * Before onCreate the data is only kept and shown when the view is built. Afterwards the view
     * leaves its initial state and refreshes with the new data.
     */
    protected void setFeedData(FeedModel data) {
        feedData = data;

        if (feedView != null) {
            feedView.setInitialState(false);
            feedView.setContentDataAndRefresh(feedData);
        }
    }

    @Override
    protected void onWindowVisibilityChanged2(boolean visibility) {
        super.onWindowVisibilityChanged2(visibility);
        // When the window becomes hidden, the event session is ended and then the queued events
        // are sent.
        if (!visibility) {
            EventTracker.getInstance(getContext()).endSession(getContext());
            EventTracker.getInstance(getContext()).sendEvents(getContext());
        }

        // Reset on every change, shown or hidden, so the first promoted tap after each appearance
        // counts as a feature click.
        firstClickPending = true;

    }

    @Override
    public void closeDialog() {
        // Cleared before closing, so onSaveInstanceState saves no data afterwards. A later
        // onCreate builds the view without data unless setFeedData or a saved bundle supplies it.
        feedData = null;
        super.closeDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);


        setOnKeyListener(new FeedDialogKeyListener(this));

        // On recreation the orientation saved earlier is kept. On first creation the current
        // orientation is recorded and the activity switches to sensor orientation;
        // onDetachedFromWindow restores it.
        if (savedInstanceSate != null && savedInstanceSate.containsKey("SAVE_ORIGINAL_ORIENTATION_KEY_FV")) {
            savedOrientation = savedInstanceSate.getInt("SAVE_ORIGINAL_ORIENTATION_KEY_FV");
        } else {
            savedOrientation = activity.getResources().getConfiguration().orientation;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Data set before creation takes priority over saved data.
        if (feedData == null && savedInstanceSate != null && savedInstanceSate.containsKey("SAVE_DATA_INSTANCE_KEY_FV")) {
            feedData = (FeedModel) savedInstanceSate.get("SAVE_DATA_INSTANCE_KEY_FV");
        }

        feedView = new FeedContentView(activity, properties);
        feedView.setOnContentItemClickListener(new FeedItemClickListener2(this));
        feedView.setOnCloseButtonClickListenr(closeListener);
        feedView.setContentDataAndRefresh(feedData);
        setContentView(feedView);

        // Initial state is set after the first refresh; setFeedData later turns it off.
        feedView.setInitialState(true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();


        // Puts back the orientation recorded in onCreate once the dialog leaves the window.
        restoreUserOriginalOrientation();

    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle savedInstanceBundle = super.onSaveInstanceState();

        // If the saved data is existed save it for later use
        if (feedData != null && savedInstanceBundle != null) {
            // Orientation is saved only together with data, so a recreation without data records
            // the then-current orientation again.
            savedInstanceBundle.putSerializable("SAVE_DATA_INSTANCE_KEY_FV", feedData);
            savedInstanceBundle.putInt("SAVE_ORIGINAL_ORIENTATION_KEY_FV", savedOrientation);
        }
        return savedInstanceBundle;
    }

    @Override
    public void openDialog() {
        // Nothing opens and nothing is logged until the SDK reports it is initialised.
        if (DorlebexSDK.isInitialised()) {
            super.openDialog();

            final EventParams extraParams = new EventParams();
            extraParams.addParameter("Open Type", manualOpen ? "0" : "1");

            // The view event needs the stored feed configuration for its style id. Without it the
            // dialog still opens, but no event is logged.
            final JSONObject widgetView = DatabaseManager.getInstance(getContext()).getPropertiesTable().loadProperties(FeedView.TAG);

            if (widgetView != null) {

                EventTracker.getInstance(activity).logEvent(activity, WidgetType.WIDGET_TYPE_FEED.getStringValue(), widgetView.optString("style_id"), EventTracker.DEFAULT_LEVEL, extraParams, "Sponsored Content", "Widget View", "Feed View", false);
            }

        }
    }


}
