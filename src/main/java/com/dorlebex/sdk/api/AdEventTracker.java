/*
 * Routes a tap on a feed content item to the matching action: a video player, the SDK's web player
 * dialog, the Play Store app or an external app. handleContentClick is the entry point. It drops
 * taps that come too soon after the previous one, then switches on the item's content type, and
 * each path logs a click event to EventTracker. Store links and promoted external links are
 * wrapped as ParentalLockCallback objects and passed to runAfterParentalLock, which either shows
 * the parental lock dialog first or runs the action at once. The static lastActionTime is the only
 * state shared across calls.
 */
package com.dorlebex.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dorlebex.events.EventTracker;
import com.dorlebex.sdk.api.dialogs.ParentalLockDialog;
import com.dorlebex.sdk.api.general.enums.ContentType;
import com.dorlebex.sdk.api.general.utils.Logger;
import com.dorlebex.sdk.api.general.utils.PrefsUtils;
import com.dorlebex.sdk.api.general.utils.ScreenUtils;
import com.dorlebex.sdk.api.players.YoutubePlayer;
import com.dorlebex.sdk.api.players.web_player.WebPlayerDialog;
import com.dorlebex.sdk.api.players.web_player.WebPlayerMode;
import com.dorlebex.sdk.api.structure.AdItem;

import java.util.List;

public class AdEventTracker {

    /**
     * Tag passed to Logger for errors raised in this class.
     */
    public final static String logTag = "a";
    /**
     * Epoch milliseconds of the last accepted tap. It is static, so the debounce in
     * handleContentClick spans every widget and dialog that calls it. Starting at 0 means the
     * first tap always passes.
     */
    public static long lastActionTime = 0;

    /**
     * Action that must wait for the parental lock. runAfterParentalLock calls onProceed directly
     * when no lock dialog is shown; otherwise the callback is handed to the dialog through
     * ParentalLockResultAdapter.
     */
    interface ParentalLockCallback {
        void onLockResult(boolean isUnlocked);
        void onProceed();
    }

    /**
     * The lock dialog is shown only when a value is stored under the parental lock key and
     * ParentalLockDialog.canShowDialog agrees; in every other case the action runs at once on the
     * calling thread.
     */
    private static void runAfterParentalLock(final Context context, final ParentalLockCallback callback) {

        /* Show parental lock select answer dialog */
        if (PrefsUtils.getStoredValue(context, "PARENTAL_LOCK_ACTIVE_KEY") != null && ParentalLockDialog.canShowDialog(context)) {
            // Each dialog dimension is half of the matching size ScreenUtils reports, truncated to
            // int; a screen size of 1080 gives 540.
            final int[] dialogSize = new int[]{(int) (ScreenUtils.getScreenSize(context, true) * 0.5f),
                    (int) (ScreenUtils.getScreenSize(context, false) * 0.5f)};
            ParentalLockDialog mParentalLockDialog = new ParentalLockDialog(context, true, dialogSize);
            mParentalLockDialog.setParentalLockCallback(new ParentalLockResultAdapter(callback));
            mParentalLockDialog.show();
        }
        else {
            callback.onProceed();
        }


    }

    // -------------------------------------------------------
    // Opens the Google Play page of the clicked app
    // -------------------------------------------------------
    protected static void openGooglePlay(Context context, AdItem newAdItem, final String widgetName, final String styleId, final int itemPosition, final boolean isFeature) {
        //---------------- Report tracking event to EventTracker -----

        EventTracker.getInstance(context).logClickEvent(context, widgetName, styleId, "Feed Click", "Google Play App", newAdItem.getContentId(), itemPosition, isFeature);

        //--------------- Open google play ------------

        Intent gpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + newAdItem.getContentId()));
        // NEW_TASK lets the store activity start from a non-Activity context. CLEAR_TASK clears
        // any existing task of that activity, so the store opens fresh on this item.
        gpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        gpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(gpIntent);
    }

    protected static void openPromotedApp(final Context context, final AdItem newAdItem, final String widgetName, final String styleId, final int itemPosition, final boolean isTestMode, final boolean isFeature) {
        // -------------------------------------------------------------
        // Clicking promoted play Ad. If the promotedAppUrl is google play
        // url but the play app is not installed
        // Open a web browser with the google play url as last resort
        // -------------------------------------------------------------
        if (newAdItem != null && newAdItem.getContentUrl() != null && (newAdItem.getContentUrl().contains("market://") || newAdItem.getContentUrl().contains("play.google.com"))) {
            try {
                String packageName = "market://details?id=" + newAdItem.getContentId();
                final String query = newAdItem.getContentUrl();
                final String[] queryArr = query.split(newAdItem.getContentId());

                if (queryArr != null && queryArr.length > 1) {
                    packageName += queryArr[1];
                }

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(packageName));

                // Asks the package manager whether any activity handles the market URI before
                // starting it. A device without a store app therefore falls back to the web player
                // instead of failing in startActivity.
                final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                        intent, 0);

                if (list != null && !list.isEmpty()) {

                    EventTracker.getInstance(context).logPromotedClickEvent(context, widgetName, styleId, newAdItem.getEventCategory(), newAdItem.getEventAction(), newAdItem.getContentId(), itemPosition, isFeature);
                    context.startActivity(intent);
                } else {
                    // Nothing can handle the market link on this device,
                    // open the link in the web player instead

                    EventTracker.getInstance(context).logPromotedClickEvent(context, widgetName, styleId, newAdItem.getEventCategory(), newAdItem.getEventAction(), newAdItem.getContentId(), itemPosition, isFeature);
                    openWebBrowser(context, newAdItem, widgetName, styleId, itemPosition, isTestMode, isFeature);
                }
            } catch (Exception e) {
                // Any failure in this block, including one from startActivity, is only logged, and
                // the tap then opens nothing.
                Logger.logError(logTag, "Error when trying to open google play for promoted app: \n" + e.getMessage());
            }
        } else {
            // Not a google play link, open it in the web player
            EventTracker.getInstance(context).logPromotedClickEvent(context, widgetName, styleId, newAdItem.getEventCategory(), newAdItem.getEventAction(), newAdItem.getContentId(), itemPosition, isFeature);
            openWebBrowser(context, newAdItem, widgetName, styleId, itemPosition, isTestMode, isFeature);
        }

    }

    /**
     * Promoted items log with their own event category and action; other items log with fixed feed
     * click labels. The URL then opens in whatever app handles ACTION_VIEW for it.
     */
    static void openExternalUrl(final Context context,
                                final AdItem newAdItem,
                                final String widgetName,
                                final String styleId,
                                final int itemPosition,
                                final boolean isFeature) {

        if (newAdItem.isPromoted()) {
            EventTracker.getInstance(context).logPromotedClickEvent(context, widgetName, styleId, newAdItem.getEventCategory(), newAdItem.getEventAction(), newAdItem.getContentId(), itemPosition, isFeature);
        } else {
            EventTracker.getInstance(context).logClickEvent(context, widgetName, styleId, "Feed Click", "External Url", newAdItem.getContentId(), itemPosition, isFeature);
        }
        // Start activity with relevant URL
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newAdItem.getContentUrl())));

    }

    /**
     * Handles clicking on a content item
     *
     * @param context The context
     * @param newAdItem newAdItem
     * @param widgetName widgetName
     */
    public static void handleContentClick(final Context context,
                                          final AdItem newAdItem,
                                          final String widgetName,
                                          final String styleId,
                                          final int itemPosition,
                                          final boolean isTestMode,
                                          final boolean isFeature) {

        // Holds the action for content types that must pass the parental lock; it stays null for
        // types that open directly.
        ParentalLockCallback  runnable = null;

        // Ignore a click that comes within 1600 ms of the previous one
        if (System.currentTimeMillis() - lastActionTime > 1600) {
            // Video, website and game types open at once. Store apps and promoted external links
            // are deferred through runAfterParentalLock. Unlisted types do nothing but still count
            // as an accepted tap.
            switch (newAdItem.getContentType()) {
                case STREAMING_VIDEO:
                case YOTUBE_VIDEO:
                    openYoutubeVideo(context, newAdItem, widgetName, styleId, itemPosition, isTestMode, isFeature);
                    break;
                case PROMOTED_PLAY_APPLICATION:
                    // When context or item is null, runnable stays null and nothing runs.
                    if (context != null && newAdItem != null) {
                        runnable = new PromotedAppAction(context, newAdItem, widgetName, styleId, itemPosition, isTestMode, isFeature);
                    }
                    break;
                case WEBSITE_URL:
                    // Open URL in the web player dialog
                    EventTracker.getInstance(context).logClickEvent(context, widgetName, styleId, "Feed Click", "URL", newAdItem.getContentId(), itemPosition, false);
                    openWebBrowser(context, newAdItem, widgetName, styleId, itemPosition, isTestMode, isFeature);
                    break;
                case WEB_GAME_URL:
                    openOnlineGame(context, newAdItem, widgetName, styleId, itemPosition, isTestMode, isFeature);
                    break;
                case GOOGLE_PLAY_APPLICATION:
                    runnable = new GooglePlayAppAction(context, newAdItem, widgetName, styleId, itemPosition, isFeature);
                    break;

                case EXTERNAL_BROWSER_URL:

                    // Only promoted external links go through the parental lock; plain ones open
                    // directly.
                    if (newAdItem.isPromoted()) {
                        runnable = new ExternalBrowserAppAction(context, newAdItem, widgetName, styleId, itemPosition, isFeature);
                    } else {
                        openExternalUrl(context, newAdItem, widgetName, styleId, itemPosition, isFeature);
                    }
                    break;
                default:
                    break;
            }

            // Deferred actions run through the lock gate here, at most once per accepted tap.
            if (runnable != null) {
                runAfterParentalLock(context, runnable);
            }

            // Set for every accepted tap, even when the type matched no case. For example, a tap
            // accepted at 10000 ms blocks taps up to 11600 ms, and a tap at 11601 ms passes.
            lastActionTime = System.currentTimeMillis();
        }
    }

    /**
     * Promoted store apps reach this method from openPromotedApp's fallback and open in external
     * link mode; all other items use browser mode.
     */
    protected static void openWebBrowser(final Context context, final AdItem newAdItem, final String widgetName, final String styleId, final int itemPosition, final boolean isTestMode, final boolean isFeature) {

        WebPlayerMode webMode = WebPlayerMode.WEB_BROWSER;

        if (newAdItem != null && newAdItem.getContentType() == ContentType.PROMOTED_PLAY_APPLICATION) {
            webMode = WebPlayerMode.EXTERNAL_LINK;
        }

        new WebPlayerDialog(context, newAdItem, widgetName, styleId, webMode, isTestMode).openDialog();

    }


    /**
     * Logs an online game click, then opens the item in the web player in game mode.
     */
    protected static void openOnlineGame(final Context context, final AdItem newAdItem, final String widgetName, final String styleId, final int itemPosition, final boolean isTestMode, final boolean isFeature) {

        // Report event to Event Tracker
        EventTracker.getInstance(context).logClickEvent(context, widgetName, styleId, "Feed Click", "Online Game", newAdItem.getContentId(), itemPosition, isFeature);


        new WebPlayerDialog(context, newAdItem, widgetName, styleId, WebPlayerMode.ONLINE_GAME, isTestMode).openDialog();

    }

    /**
     * Plays only when context, item and content URL are all present, and nothing is logged when a
     * check fails. The click is logged after playback is started.
     */
    protected static void openYoutubeVideo(final Context context, final AdItem newAdItem, final String widgetName, final String styleId, final int itemPosition, final boolean isTestMode, final boolean isFeature) {

        if (context != null && newAdItem != null && newAdItem.getContentUrl() != null) {

            new YoutubePlayer(context, widgetName, styleId, isTestMode).play(newAdItem);
            EventTracker.getInstance(context).logClickEvent(context, widgetName, styleId, "Feed Click", "Youtube", newAdItem.getContentId(), itemPosition, isFeature);
        }
    }


}
