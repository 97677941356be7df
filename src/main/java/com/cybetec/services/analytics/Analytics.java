/*
 * Sends screen views, events and purchases to Firebase Analytics and AppsFlyer. update() stores
 * the AppsFlyer key and starts tracking. Until it is called with a non-null key, every AppsFlyer
 * branch is skipped, while the Firebase calls run regardless. Screen names, event names and
 * parameter values are templates, expanded through Template.formatStringWithFields with the item's
 * id and title.
 */
package com.cybetec.services.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.cybetec.billing.utils.Purchase;
import com.cybetec.billing.utils.SkuDetails;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.model.template.analytics.AnalyticsScreenInfo;
import com.cybetec.util.LogSystem;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    /**
     * A null key means AppsFlyer reporting is off.
     */
    private String appsFlyerId;

    /**
     * Each call with a non-null key starts tracking again and records an app launch; a null key
     * switches AppsFlyer reporting off for later calls.
     */
    public void update(Activity activity, String gaId, String afId) {

        appsFlyerId = afId;

        if (appsFlyerId != null) {
            LogSystem.d("AppsFlyer: init " + appsFlyerId);
            AppsFlyerLib.getInstance().startTracking(activity.getApplication(), appsFlyerId);
            AppsFlyerLib.getInstance().trackAppLaunch(activity, appsFlyerId);
        }
    }

    /*
     * Sending of screens
     */
    public void trackScreen(Activity activity, Template template, AnalyticsScreenInfo analytics_info, String itemId, String itemTitle) {
        // The Firebase current screen is set only when the screen template is non-empty.
        if (!TextUtils.isEmpty(analytics_info.screen)) {
            String current_screen = template.formatStringWithFields(analytics_info.screen, itemId, itemTitle, false);
            LogSystem.d(LogSystem.Tag.ANALYTICS, "track GA screen: " + current_screen);

            FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, current_screen, null);
        }

        if (appsFlyerId != null) {
            // An AppsFlyer event is sent when either a name or parameters are configured.
            if (analytics_info.afName != null || analytics_info.afParams != null) {
                String eventName = template.formatStringWithFields(analytics_info.afName, itemId, itemTitle, false);
                Map<String, Object> eventValues = new HashMap<>();

                // Each parameter value is expanded with the same item id and title, while the keys
                // are copied unchanged.
                if (analytics_info.afParams != null) {
                    for (Map.Entry<String, String> pair : analytics_info.afParams.entrySet()) {
                        String val = template.formatStringWithFields(pair.getValue(), itemId, itemTitle, false);
                        eventValues.put(pair.getKey(), val);
                    }
                }

                LogSystem.d(LogSystem.Tag.ANALYTICS, "track AF screen: " + eventName + ", params = " + eventValues);
                AppsFlyerLib.getInstance().trackEvent(activity, eventName, eventValues);
            }
        }
    }

    public void trackEvent(Context context, Template template, AnalyticsEventInfo analyticsInfo, String itemId, String itemTitle) {
        // The expanded category becomes the Firebase event name, and action, label and value are
        // attached as string parameters.
        String category = template.formatStringWithFields(analyticsInfo.category, itemId, itemTitle, false);
        String action = template.formatStringWithFields(analyticsInfo.action, itemId, itemTitle, false);
        String label = template.formatStringWithFields(analyticsInfo.label, itemId, itemTitle, false);
        // gaValue is sent as it is, without template expansion.
        String value = analyticsInfo.gaValue;

        Bundle firebaseEventParams = new Bundle();
        // Null parameters are left out of the bundle rather than sent empty.
        if (action != null) {
            firebaseEventParams.putString("action", action);
        }
        if (label != null) {
            firebaseEventParams.putString("label", label);
        }
        if (value != null) {
            firebaseEventParams.putString("value", value);
        }

        LogSystem.d(LogSystem.Tag.ANALYTICS, "track GA event: category = " + category + " action = " + action + " label = " + label);
        FirebaseAnalytics.getInstance(context).logEvent(category, firebaseEventParams);

        if (appsFlyerId != null) {
            if (analyticsInfo.afName != null || analyticsInfo.afParams != null) {
                String eventName = template.formatStringWithFields(analyticsInfo.afName, itemId, itemTitle, false);
                Map<String, Object> eventValues = new HashMap<>();

                if (analyticsInfo.afParams != null) {
                    for (Map.Entry<String, String> pair : analyticsInfo.afParams.entrySet()) {
                        String val = template.formatStringWithFields(pair.getValue(), itemId, itemTitle, false);
                        eventValues.put(pair.getKey(), val);
                    }
                }

                LogSystem.d(LogSystem.Tag.ANALYTICS, "track AF event: " + eventName + ", params = " + eventValues);
                AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValues);
            }
        }
    }

    public void trackPurchase(Context context, Purchase purchase, SkuDetails details) {

        // Purchases go only to AppsFlyer, and only when a key is set.
        if (appsFlyerId != null) {

            Map<String, Object> params = new HashMap<>();
            // Without SkuDetails, only the sku, a quantity of 1 and the order id are sent; revenue
            // and price both take the price amount.
            if (details != null) {
                params.put("af_revenue", details.getPriceAmount());
                params.put("af_price", details.getPriceAmount());
                params.put("af_currency", details.getCurrency());
                params.put("af_content_type", details.getTitle());
            }
            params.put("af_content_id", purchase.getSku());
            params.put("af_quantity", 1);
            params.put("af_order_id", purchase.getOrderId());

            AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", params);
        }
    }

    public void destroy() {

    }
}
