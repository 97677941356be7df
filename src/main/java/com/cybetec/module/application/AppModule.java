/*
 * Builds and holds the app-wide services. attach stores the application context, runs init to set
 * up preferences, device constants, cookies, cart, beacons, push, fonts, image cache, Facebook,
 * VoIP, GPS and ads, then loads the default template. onTemplateChanged resets external managers,
 * destroys the previous TemplateModule and, if an activity is attached, forwards the new template
 * to its ActivityModule. Activities join through attachActivity and leave through detachActivity,
 * so one ActivityModule is tracked at a time. Device facts are written into static fields of
 * DeviceUtils and DateUtils, and Facebook session and push-token changes are reported to Portal.
 */
package com.cybetec.module.application;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.facebook.Profile;
import com.cybetec.BuildConfig;
import com.cybetec.R;
import com.cybetec.cart.Cart;
import com.cybetec.model.TemplateUrl;
import com.cybetec.module.activity.ActivityModule;
import com.cybetec.module.template.TemplateModule;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.beacon.BeaconsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.location.GpsManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.services.push.PushTokenListener;
import com.cybetec.services.push.PushWooshManager;
import com.cybetec.services.voip.VoIPManager;
import com.cybetec.ui.ImageStorage;
import com.cybetec.util.LogSystem;
import com.cybetec.util.device.DateUtils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.font.Fonts;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dorlebex.sdk.api.DorlebexSDK;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppModule implements FacebookManager.FacebookListener, PushTokenListener {

    /**
     * Replaced on each template change; attachActivity reads its template URL, so attach must have
     * run before any activity attaches.
     */
    private TemplateModule mTemplateModule;
    private ActivityModule mActivityModule;
    private GpsManager mGpsManager;
    private Context mContext;
    /**
     * Null unless the manifest has a PushWoosh app id, hence the null checks in checkIntent,
     * onPause and onResume.
     */
    private PushWooshManager mPushWoosh;
    private BeaconsManager mBeaconsManager;
    private FacebookManager mFacebookManager;
    private Fonts mFonts;
    private StaticResources mStaticResources;
    private ImageStorage mImageStorage;
    /**
     * Stays null when the build has no Sinch app key.
     */
    private VoIPManager mVoIPManager;
    private Preferences mPrefs;

    public Context getContext() {
        return mContext;
    }

    public void attach(Context appContext) {
        mContext = appContext;
        LogSystem.d(LogSystem.Tag.MODULE, "AppModule: create");
        // Services are set up before the first template is applied.
        init();
        //default template
        onTemplateChanged(TemplateUrl.createDefault());
    }

    public void onTemplateChanged(TemplateUrl templateUrl) {
        LogSystem.d(LogSystem.Tag.MODULE, "AppModule: onTemplateChanged");

        ExternalManagers.reset();

        if (mTemplateModule != null) {
            // The old module is destroyed before its replacement is built; on the first call it is
            // null and nothing is destroyed.
            mTemplateModule.destroy();
        }

        mTemplateModule = new TemplateModule(mContext, templateUrl);

        if (mActivityModule != null) {
            mActivityModule.onTemplateChanged(templateUrl);
        }
    }

    public void attachActivity(ActivityModule module) {
        LogSystem.d(LogSystem.Tag.MODULE, "AppModule: attachActivity");
        mActivityModule = module;
        // onAttach runs first so the module holds this AppModule and its Facebook manager before
        // it receives the current template.
        mActivityModule.onAttach(this);
        mActivityModule.onTemplateChanged(mTemplateModule.getTemplateUrl());
    }

    public void detachActivity() {
        LogSystem.d(LogSystem.Tag.MODULE, "AppModule: detachActivity");
        // Needs a prior attachActivity; with no attached module this call throws
        // NullPointerException.
        mActivityModule.onDetach();
        mActivityModule = null;
    }

    /**
     * Returns PushWoosh's result for the intent, or null when push is not configured.
     */
    public String checkIntent(Intent intent) {
        if (mPushWoosh != null) {
            return mPushWoosh.checkMessage(intent);
        }
        return null;
    }

    public void onPause() {
        if (mPushWoosh != null) {
            mPushWoosh.onPause();
        }
    }

    public void onResume() {
        if (mPushWoosh != null) {
            mPushWoosh.onResume();
        }
    }

    public ActivityModule getActivityModule() {
        return mActivityModule;
    }

    public BeaconsManager getBeaconsManager() {
        return mBeaconsManager;
    }

    public FacebookManager getFacebook() {
        return mFacebookManager;
    }

    /**
     * Both Facebook getters delegate to the manager built in init, so they need attach to have
     * run.
     */
    public String getFacebookProfileId() {
        return mFacebookManager.getUserId();
    }

    public boolean isLoggedInFB() {
        return mFacebookManager.isLogged();
    }

    public Fonts getFonts() {
        return mFonts;
    }

    public StaticResources getStaticResources() {
        return mStaticResources;
    }

    public ImageStorage getImageStorage() {
        return mImageStorage;
    }

    public VoIPManager getVoIP() {
        return mVoIPManager;
    }

    public GpsManager getGps() {
        return mGpsManager;
    }

    private void init() {
        mStaticResources = new StaticResources(mContext);

        // Preferences must be initialized before initDeviceConstants, which reads and writes the
        // stored device id.
        mPrefs = Preferences.getInstance();
        mPrefs.init(mContext);

        initDeviceConstants();

        // init cookies
        CookieSyncManager.createInstance(mContext);
        // The sync manager instance is created above before getInstance().sync() is called here.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.getInstance().sync();

        // init dorlebex
        if (BuildConfig.DORLEBEX_ID != null && BuildConfig.DORLEBEX_TOKEN != null) {
            DorlebexSDK.initialize(mContext, BuildConfig.DORLEBEX_ID, BuildConfig.DORLEBEX_TOKEN);
        }

        WebView.setWebContentsDebuggingEnabled(false);

        Cart.getInstance().init();

        mBeaconsManager = new BeaconsManager(mContext);

        //start push
        String pushWooshId = DeviceUtils.getMetadata(mContext, "com.pushwoosh.appid");
        // isEmpty treats null and empty metadata alike, so push stays off in both cases.
        if (!TextUtils.isEmpty(pushWooshId)) {
            mPushWoosh = new PushWooshManager(mContext, this);
        }

        //init fonts
        mFonts = new Fonts();
        mFonts.init(mContext);

        //setup caches
        mImageStorage = new ImageStorage();

        //start fb
        String fbId = DeviceUtils.getMetadata(mContext, "com.facebook.sdk.ApplicationId");
        // The Facebook id metadata is passed even if absent; registering this module as listener
        // routes session changes to onSessionChanged.
        mFacebookManager = new FacebookManager(fbId);
        mFacebookManager.addListener(this);

        if (BuildConfig.SINCH_APP_KEY != null) {
            mVoIPManager = new VoIPManager(
                    mContext,
                    BuildConfig.SINCH_APP_KEY,
                    BuildConfig.SINCH_APP_SECRET,
                    BuildConfig.SINCH_USER_ID);

            // VoIP starts right after it is built.
            mVoIPManager.start();
        }
        // start GPS
        mGpsManager = new GpsManager(mContext);

        // start ads
        String adsId = DeviceUtils.getMetadata(mContext, "com.google.android.gms.ads.APPLICATION_ID");
        // Ads start only when the manifest gives an application id.
        if (!TextUtils.isEmpty(adsId)) {
            MobileAds.initialize(mContext, adsId);
        }
    }

    private void initDeviceConstants() {
        String deviceId = Preferences.getInstance().getDeviceId();
        // A missing id, or one equal to the fixed value compared here, is replaced by a freshly
        // obtained id and stored, so later launches reuse it.
        if (deviceId == null || "020000000000".equals(deviceId)) {
            deviceId = DeviceUtils.obtainDeviceId(mContext);
            Preferences.getInstance().setDeviceId(deviceId);
        }
        DeviceUtils.sDeviceId = deviceId;
        DeviceUtils.sPackageName = mContext.getPackageName();

        DateUtils.sIs24HourFormat = DateFormat.is24HourFormat(mContext);
        // Television devices count as tablets, as do devices whose screen_type resource reads
        // tablet.
        DeviceUtils.sIsTabletDevice = DeviceUtils.isTelevision(mContext) ||
                mContext.getString(R.string.screen_type).equals("tablet");

        String debugScreenType = "width = " + DeviceUtils.getScreenWidth(mContext) +
                ", height = " + DeviceUtils.getScreenHeight(mContext);

        if (DeviceUtils.sIsTabletDevice) {
            LogSystem.d("Device is TABLET, " + debugScreenType);
        } else {
            LogSystem.d("Device is CELL, " + debugScreenType);
        }

        PackageInfo pInfo;
        try {
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            DeviceUtils.sVersion = pInfo.versionName;
            DeviceUtils.sVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DeviceUtils.sVersion = "1.0";
            DeviceUtils.sVersionCode = 0;
        }

        // sVersion must already be set here; it is converted to its integer form.
        DeviceUtils.sIntVersion = DeviceUtils.appVersion2Int(DeviceUtils.sVersion);

        // init date/time formats
        DeviceUtils.sDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(mContext);
        DeviceUtils.sTimeFormat = (SimpleDateFormat) DateFormat.getTimeFormat(mContext);
        // Joins the localized date and time patterns with a space; for example d/M/yy and HH:mm
        // give d/M/yy HH:mm.
        DeviceUtils.sDateTimeFormat = new SimpleDateFormat(DeviceUtils.sDateFormat.toLocalizedPattern()
                + " " + DeviceUtils.sTimeFormat.toLocalizedPattern(), Locale.getDefault());

        // Returns at once; the advertiser id is filled in later on a background thread.
        updateAdvertiserId();
    }

    @Override
    public void onSessionChanged(String accessToken, Profile profile) {
        Portal.getInstance().updateFacebook(accessToken, profile);
    }

    @Override
    public void onPushTokenChanged(String token) {
        // A null token is ignored; Portal is only told that the token changed, without the value.
        if (token != null) {
            Portal.getInstance().onPushTokenChanged();
        }
    }

    private void updateAdvertiserId() {
        // The lookup runs off the calling thread, so until it finishes sAdvertiserId keeps its
        // earlier value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    if (adInfo != null) {
                        // With ad tracking limited, the text NULL is stored instead of the real
                        // id.
                        if (adInfo.isLimitAdTrackingEnabled()) {
                            DeviceUtils.sAdvertiserId = "NULL";
                        } else {
                            DeviceUtils.sAdvertiserId = adInfo.getId();
                        }
                    }
                    LogSystem.d("updateAdvertiserId " + DeviceUtils.sAdvertiserId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
