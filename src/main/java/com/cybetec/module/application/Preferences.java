/*
 * Lazily created singleton over the common_settings SharedPreferences file, giving typed getters
 * and setters for app settings. init must be called before any accessor, since every one reads
 * mDefaultPrefs; getTemplatePrefs also needs updateTemplatePrefs first. Each write is committed
 * synchronously. Some keys are prefixes joined to an id: an interstitial per page, a hide flag per
 * session, a redirect marker per id and lt_flag_ entries. Unset strings come back as null unless a
 * method names another default.
 */
package com.cybetec.module.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybetec.module.template.TemplatePreferences;

public class Preferences {
    public static final String PREF_COMMON = "common_settings";

    private static final String KEY_HEBREW = "hebrew";
    private static final String KEY_LOCAL_CURRENCY = "local_currency";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";
    private static final String KEY_LAST_TEMPLATE_TIME = "last_template_time";
    private static final String KEY_BILLING_PRODUCTS = "billing_products";
    private static final String KEY_BILLING_SUBSCRIPTIONS = "billing_subscriptions";
    private static final String KEY_PRODUCTS = "products";
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_MEDIA_DOWNLOADS = "media_downloads";
    private static final String KEY_CART_COUPON = "active_coupon";
    private static final String KEY_PUSHES = "pushes";
    private static final String KEY_ITERSTITIAL = "interstitial";
    private static final String KEY_TEXT_ZOOMS = "text_zooms";
    private static final String KEY_STATUS_BAR = "status_bar";
    /**
     * Prefix; the session id is appended, e.g. session 7 gives dont_show_page_7.
     */
    private static final String KEY_DONT_SHOW_PAGE = "dont_show_page_";
    private static final String KEY_WATCH_LIMIT = "watch_limit";
    private static final String KEY_EPUB_NIGHT = "epub_night";
    private static final String KEY_EPUB_FONT_NAME = "epub_font_name";
    private static final String KEY_SELECTED_ANIMATION = "selected_animation";
    private static final String KEY_COMBO_VALUE = "combo_";
    private static final String KEY_PUSH_TOKEN = "push_token";
    /**
     * Used as a marker; needFixEmail checks its presence, not its value.
     */
    private static final String KEY_FIX_EMAILS = "fix_emails_10";
    private static final String KEY_REDIRECT_TO = "redirect_to_";
    private static final String KEY_LAST_LOCATION_ADDRESS = "last_location_address";
    private static final String KEY_FULLSCREEN = "fullscreen";

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static Preferences sInstance;

    private SharedPreferences mDefaultPrefs;
    private TemplatePreferences mTemplatePrefs;

    public static Preferences getInstance() {
        if (sInstance == null) {
            sInstance = new Preferences();
        }
        return sInstance;
    }

    public void init(Context context) {
        // Private-mode file; until this runs mDefaultPrefs is null and every accessor throws.
        mDefaultPrefs = context.getSharedPreferences(PREF_COMMON, Context.MODE_PRIVATE);
    }

    public void updateTemplatePrefs(TemplatePreferences templatePreferences) {
        mTemplatePrefs = templatePreferences;
    }

    public SharedPreferences getTemplatePrefs() {
        // Delegates to the TemplatePreferences given to updateTemplatePrefs.
        return mTemplatePrefs.getPrefs();
    }

    /*
     * Hebrew
     */
    public boolean isHebrew() {
        // Defaults to true when never set.
        return mDefaultPrefs.getBoolean(KEY_HEBREW, true);
    }

    public void setHebrew(boolean isHebrew) {
        mDefaultPrefs.edit().putBoolean(KEY_HEBREW, isHebrew).commit();
    }

    public boolean isLocalCurrency() {
        return mDefaultPrefs.getBoolean(KEY_LOCAL_CURRENCY, false);
    }

    public void setLocalCurrency(boolean flag) {
        mDefaultPrefs.edit().putBoolean(KEY_LOCAL_CURRENCY, flag).commit();
    }

    public String getDeviceId() {
        return getString(KEY_DEVICE_ID);
    }

    public void setDeviceId(String deviceId) {
        putString(KEY_DEVICE_ID, deviceId);
    }

    /*
     * App launch
     */
    public boolean onLaunch() {
        // First launch is detected by the -1 default: the first call stores the current time and
        // returns true, every later call returns false.
        if (getFirstLaunchTime() == -1) {
            mDefaultPrefs.edit().putLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis()).commit();
            return true;
        }
        return false;
    }

    /*
     * First launch time
     */
    public long getFirstLaunchTime() {
        return mDefaultPrefs.getLong(KEY_FIRST_LAUNCH_TIME, -1);
    }

    public void setLastTemplateTime(long seconds) {
        mDefaultPrefs.edit().putLong(KEY_LAST_TEMPLATE_TIME, seconds).commit();
    }

    public long getLastTemplateTime() {
        // -1 means no template time has been stored.
        return mDefaultPrefs.getLong(KEY_LAST_TEMPLATE_TIME, -1);
    }

    /*
     * Products
     */
    public String getBillingProducts() {
        return getString(KEY_BILLING_PRODUCTS);
    }

    public void setBillingProducts(String data) {
        putString(KEY_BILLING_PRODUCTS, data);
    }

    /*
     * Subscriptions
     */
    public String getBillingSubs() {
        return getString(KEY_BILLING_SUBSCRIPTIONS);
    }

    public void setBillingSubs(String data) {
        putString(KEY_BILLING_SUBSCRIPTIONS, data);
    }

    /*
     * Interstitial
     */
    public void setInterstitial(String pageId, String text) {
        // Per-page key, e.g. page 12 is stored under interstitial12.
        putString(KEY_ITERSTITIAL + pageId, text);
    }

    public String getInterstitial(String pageId) {
        return getString(KEY_ITERSTITIAL + pageId);
    }

    public void removeInterstitial(String pageId) {
        mDefaultPrefs.edit().remove(KEY_ITERSTITIAL + pageId).commit();
    }

    /*
     * Text zooms
     */
    public void setTextZooms(String data) {
        putString(KEY_TEXT_ZOOMS, data);
    }

    public String getTextZooms() {
        // Unlike most string getters here, this returns an empty string when unset.
        return mDefaultPrefs.getString(KEY_TEXT_ZOOMS, "");
    }

    public boolean arePushesEnabled() {
        // Pushes default to enabled.
        return mDefaultPrefs.getBoolean(KEY_PUSHES, true);
    }

    public void enablePushes(boolean flag) {
        mDefaultPrefs.edit().putBoolean(KEY_PUSHES, flag).commit();
    }

    public void setProducts(String data) {
        putString(KEY_PRODUCTS, data);
    }

    public String getProducts() {
        return getString(KEY_PRODUCTS);
    }

    public void setFavorites(String data) {
        putString(KEY_FAVORITES, data);
    }

    public String getFavorites() {
        return getString(KEY_FAVORITES);
    }

    public void setMediaDownloads(String data) {
        putString(KEY_MEDIA_DOWNLOADS, data);
    }

    public String getMediaDownloads() {
        return getString(KEY_MEDIA_DOWNLOADS);
    }

    public void setCoupon(String coupon) {
        putString(KEY_CART_COUPON, coupon);
    }

    public String getCoupon() {
        return getString(KEY_CART_COUPON);
    }

    public void removeCoupon() {
        mDefaultPrefs.edit().remove(KEY_CART_COUPON).commit();
    }

    public void setStatusBar(int status) {
        mDefaultPrefs.edit().putInt(KEY_STATUS_BAR, status).commit();
    }

    public int getStatusBar() {
        // Defaults to 1 when unset.
        return mDefaultPrefs.getInt(KEY_STATUS_BAR, 1);
    }

    public void dontShowPage(int sessionId) {
        String key = KEY_DONT_SHOW_PAGE + sessionId;
        // Stores 1 to mark the page hidden for that session id.
        mDefaultPrefs.edit().putInt(key, 1).commit();
    }

    public boolean shouldShowPage(int sessionId) {
        String key = KEY_DONT_SHOW_PAGE + sessionId;
        // Shows unless the flag was set; an unknown session id reads 0 and is shown.
        return mDefaultPrefs.getInt(key, 0) == 0;
    }

    public void setWatchLimit(int limit) {
        mDefaultPrefs.edit().putInt(KEY_WATCH_LIMIT, limit).commit();
    }

    public int getWatchLimit() {
        // -1 means no limit has been stored.
        return mDefaultPrefs.getInt(KEY_WATCH_LIMIT, -1);
    }

    public boolean isEpubNight() {
        return mDefaultPrefs.getBoolean(KEY_EPUB_NIGHT, false);
    }

    public void setEpubNight(boolean night) {
        mDefaultPrefs.edit().putBoolean(KEY_EPUB_NIGHT, night).commit();
    }

    public void setFontName(String fontName) {
        putString(KEY_EPUB_FONT_NAME, fontName);
    }

    public String getFontName() {
        // Defaults to - when no font has been chosen.
        return mDefaultPrefs.getString(KEY_EPUB_FONT_NAME, "-");
    }

    public void selectAnimation(String animation) {
        putString(KEY_SELECTED_ANIMATION, animation);
    }

    public String getSelectedAnimation() {
        // Defaults to Scroll.
        return mDefaultPrefs.getString(KEY_SELECTED_ANIMATION, "Scroll");
    }

    public void setLTFlag(String key, int flag) {
        // Keys get the lt_flag_ prefix; unset flags read as 0.
        mDefaultPrefs.edit().putInt("lt_flag_" + key, flag).commit();
    }

    public int getLTFlag(String key) {
        return mDefaultPrefs.getInt("lt_flag_" + key, 0);
    }

    public void setPushToken(String token) {
        putString(KEY_PUSH_TOKEN, token);
    }

    public String getPushToken() {
        return mDefaultPrefs.getString(KEY_PUSH_TOKEN, null);
    }

    public void setFixEmails() {
        // The value only marks the key as present.
        putString(KEY_FIX_EMAILS, "1");
    }

    public boolean needFixEmail() {
        // True until setFixEmails has stored a value.
        return getString(KEY_FIX_EMAILS) == null;
    }

    public void saveRedirectTo(String id) {
        // Per-id marker; wasRedirectTo checks only that the key exists.
        putString(KEY_REDIRECT_TO + id, "1");
    }

    public boolean wasRedirectTo(String id) {
        return getString(KEY_REDIRECT_TO + id) != null;
    }

    public void setLastLocationAddress(String address) {
        putString(KEY_LAST_LOCATION_ADDRESS, address);
    }

    public String getLastLocationAddress() {
        return mDefaultPrefs.getString(KEY_LAST_LOCATION_ADDRESS, null);
    }

    /*
     * Commons
     */
    private String getString(String key) {
        // Missing keys read as null.
        return mDefaultPrefs.getString(key, null);
    }

    private void putString(String key, String data) {
        // commit blocks until the value is written; a null value removes the key, so getString
        // returns null again.
        mDefaultPrefs.edit().putString(key, data).commit();
    }
}
