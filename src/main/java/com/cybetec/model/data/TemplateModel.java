/*
 * Builds one template's settings from the named attributes of the element the XmlPullParser is on.
 * Each attribute is read with a fallback default. The parsing constructor fills the public fields,
 * and it also writes static settings on Portal, MediaManager and ScreenPicture, and may set the
 * beacon delay through GaiaApp. Building a model therefore changes app-wide state, and the last
 * one built decides those shared values. The empty constructor skips all of that and leaves every
 * field at its Java default.
 */
package com.cybetec.model.data;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TemplateModel {
    // Information
    public String id;
    public String name;
    // Analytics support
    public String analyticsId;
    public String date;
    // Layout and style
    public boolean isLeftToRight;
    public int width;
    public int height;
    public int pagingAnimation;
    public int openAnimation;
    public int closeAnimation;
    public int statusBar;
    public int background;
    public Picture picture;
    public Picture webSpinner;
    public boolean hourGlass;
    public int enlargeMethod;
    // Extra settings
    public int disablePaging;
    public int lockDisplay;
    public int group;
    public int appAppleId;
    public int internetPage;
    public int flashColor;
    public int flashAlpha;
    public int videoPlayerPage;
    public int version;
    // Popup pages
    public List<Integer> popPages;
    public List<Integer> popPagesLand;
    // Text content
    public String publisherUrl;
    // Sharing
    public String emailMsg;
    public String emailSubject;
    public String facebookMsg;
    public String twitterMsg;
    public String whatsAppMsg;    
    // Sharing: App
    public String emailMsgApp;
    public String emailSubjectApp;
    public String facebookMsgApp;
    public String twitterMsgApp;
    public String whatsAppMsgApp;
    // Email
    public String supportEmail;
    public String supportSubject;
    public String supportMessage;
    // Share
    public String shareMsg;    
    public String shareMsgApp;
    // Push notifications
    public String[] defaultPushTags;
    public String appsFlyerDeveloperID;
    public int appsFlyerSendUID;
    // Background refresh
    public int bgRefreshTime;
    public String warnVersion;
    public String stopVersion;
    public int messageOkPage;
    public int messageOkCancelPage;
    public int messageFlashPage;
    public int comboPage;
    public int refreshPanelColor;
    public int refreshPanelFontStyleId;
    public int closePanelColor;
    public int closePanelFontStyleId;
    /**
     * Created here rather than in the constructor, so it is a non-null empty map even for the
     * empty constructor or when URLReplace is missing.
     */
    public Map<String, String> urlReplacements = new HashMap<String, String>();
    /**
     * Null when URLForWebView is absent, otherwise the semicolon-separated entries. The same holds
     * for urlForBrowser with URLForBrowser.
     */
    public String[] urlForWebView;
    public String[] urlForBrowser;
    public String vast;
    public int waitForAd;
    public int splashOnLoad;
    // Additional SDK
    public String tapjoyKey;
    public String geoLock;
    public String defaultFieldsValues;
    public String[] notPersistentFields;   
    public String security;
    public String adWordsId;
    public String testFairy;
    public int locationService;
    public int locationBgnd;
    public int locationTime;
    public String uploadLocation;
    public int uploadFrequency;
    public String deviceList;
    public String defaultCurrencyCode;
    // Empty constructor
    TemplateModel() {
    }
    /**
     * The parser must stay on the same element for the whole call, because every value here is
     * read from it by attribute name. Besides its own fields, this sets static values on other
     * classes and can call into the beacons manager, so a maintainer adding attributes should note
     * which ones are global.
     */
    TemplateModel(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Information
        id = ParseUtils.parseString(parser, "ID", null);
        name = ParseUtils.parseString(parser, "Name", null);
        // Analytics support
        analyticsId = ParseUtils.parseString(parser, "AnalyticsIDAndroid", null);
        // The Android-specific ID wins when present. Otherwise the generic AnalyticsID is used,
        // and if that is also missing a fixed default string is stored, so analyticsId is never
        // null here.
        if (analyticsId == null) {
            analyticsId = ParseUtils.parseString(parser, "AnalyticsID", "UA-00000000-0");
        }
        date = ParseUtils.parseString(parser, "Date", null);
        // Layout and style
        isLeftToRight = ParseUtils.parseInteger(parser, "Orientation", 0) == 0;
        width = ParseUtils.parseDimension(parser, "Width");
        height = ParseUtils.parseDimension(parser, "Height");
        pagingAnimation = ParseUtils.parseInteger(parser, "PagingAnimation", 0);
        pagingAnimation = ParseUtils.checkAnimation(pagingAnimation);
        openAnimation = ParseUtils.parseInteger(parser, "OpenAnimation", 0);
        openAnimation = ParseUtils.checkAnimation(openAnimation);
        closeAnimation = ParseUtils.parseInteger(parser, "CloseAnimation", 0);
        closeAnimation = ParseUtils.checkAnimation(closeAnimation);
        statusBar = ParseUtils.parseInteger(parser, "StatusBar", 1);
        background = ParseUtils.parseColor(parser, "Background", -1, "BackgroundAlpha", 255);
        picture = Picture.create(ParseUtils.parseString(parser, "Picture", null));
        webSpinner = Picture.create(ParseUtils.parseString(parser, "WebSpinner", null));
        // Any positive HourGlass value turns this on, while zero, negative or missing turns it
        // off.
        hourGlass = (ParseUtils.parseInteger(parser, "HourGlass", 0) > 0);
        enlargeMethod = ParseUtils.parseInteger(parser, "EnlargeMethod", 5);
        // Extra settings
        disablePaging = ParseUtils.parseInteger(parser, "DisablePaging", 0);
        lockDisplay = ParseUtils.parseInteger(parser, "LockDisplay", 0);
        group = ParseUtils.parseInteger(parser, "Group", 0);
        appAppleId = ParseUtils.parseInteger(parser, "AppAppleId", 0);
        // Text content
        publisherUrl = ParseUtils.parseString(parser, "PublisherURL", null);
        // Sharing
        emailMsg = ParseUtils.parseString(parser, "EmailMsg", null);
        emailSubject = ParseUtils.parseString(parser, "EmailSubject", null);
        facebookMsg = ParseUtils.parseString(parser, "FacebookMsg", null);
        twitterMsg = ParseUtils.parseString(parser, "TwitterMsg", null);
        whatsAppMsg = ParseUtils.parseString(parser, "WhatsAppMsg", null);
        // Sharing: App
        emailMsgApp = ParseUtils.parseString(parser, "EmailMsgApp", null);
        emailSubjectApp = ParseUtils.parseString(parser, "EmailSubjectApp", null);
        facebookMsgApp = ParseUtils.parseString(parser, "FacebookMsgApp", null);
        twitterMsgApp = ParseUtils.parseString(parser, "TwitterMsgApp", null);
        whatsAppMsgApp = ParseUtils.parseString(parser, "WhatsAppMsgApp", null);
        // Support
        supportEmail = ParseUtils.parseString(parser, "SupportEmail", null);
        // The support address is also copied into a static on Portal, so it is visible app-wide
        // and replaced each time a template is parsed.
        Portal.EMAIL = supportEmail;
        supportSubject = ParseUtils.parseString(parser, "SupportSubject", null);
        supportMessage = ParseUtils.parseString(parser, "SupportMessage", null);
        // Share
        shareMsg = ParseUtils.parseString(parser, "ShareMsg", null);
        shareMsgApp = ParseUtils.parseString(parser, "ShareMsgApp", null);
        internetPage = ParseUtils.parseInteger(parser, "InternetPage", 0);
        flashColor = ParseUtils.parseColor(parser, "FlashColor", -16777216);
        flashAlpha = ParseUtils.parseInteger(parser, "FlashAlpha", 50);
        version = ParseUtils.parseInteger(parser, "Version", 0);
        // Popup pages
        if (parser.getAttributeValue(null, "PopPages") != null) {
            popPages = ParseUtils.parseIntegerArray(parser, "PopPages", ";", 0);
        }
        if (parser.getAttributeValue(null, "PopPagesLandscape") != null) {
            popPagesLand = ParseUtils.parseIntegerArray(parser, "PopPagesLandscape", ";", 0);
        }
        // String.split drops trailing empty strings, so "a;b;" gives two tags. An absent attribute
        // gives one empty tag.
        defaultPushTags = ParseUtils.parseString(parser, "DefaultPushTags", "").split(";");
        appsFlyerDeveloperID = ParseUtils.parseString(parser, "AppsFlyerDeveloperID", null);
        appsFlyerSendUID = ParseUtils.parseInteger(parser, "AppsFlyerSendUID", 0);
        bgRefreshTime = ParseUtils.parseInteger(parser, "BackgroundRefreshTime", 0);
        warnVersion = ParseUtils.parseString(parser, "WarnVersionAndroid", null);
        stopVersion = ParseUtils.parseString(parser, "StopVersionAndroid", null);
        messageOkPage = ParseUtils.parseInteger(parser, "MessageOKPage", 0);
        messageOkCancelPage = ParseUtils.parseInteger(parser, "MessageOKCancelPage", 0);
        messageFlashPage = ParseUtils.parseInteger(parser, "MessageFlashPage", 0);
        comboPage = ParseUtils.parseInteger(parser, "ComboWrapperPage", 0);
        refreshPanelColor = ParseUtils.parseColor(parser, "RefreshPanelColor", -1, 255);
        refreshPanelFontStyleId = ParseUtils.parseInteger(parser, "RefreshPanelFontStyle", -1);
        closePanelColor = ParseUtils.parseColor(parser, "ClosePanelColor", -1, 255);
        closePanelFontStyleId = ParseUtils.parseInteger(parser, "ClosePanelFontStyle", -1);
        // URLReplace holds a semicolon-separated list of alternating key and value items.
        String urlReplaceValue = ParseUtils.parseString(parser, "URLReplace", null);
        if (urlReplaceValue != null) {
            String[] replacePairs = urlReplaceValue.split(";");
            // The loop steps by two and uses each odd index as a value with the item before it as
            // its key. For "a;b;c;d;e" the length is 5, so i takes 1 and 3 and stores a→b and c→d.
            // A key seen twice keeps its later value.
            for (int i = 1; i < replacePairs.length; i += 2) {
                urlReplacements.put(replacePairs[i-1], replacePairs[i]);
            }
            // With an odd count, the last item has no partner and maps to an empty string, so "e"
            // above becomes e→"". Because split drops trailing empties, "a;" also yields only
            // a→"".
            if (replacePairs.length % 2 == 1) {
                urlReplacements.put(replacePairs[replacePairs.length - 1], "");
            }
        }
        String webViewUrlValue = ParseUtils.parseString(parser, "URLForWebView", null);
        if (webViewUrlValue != null) {
            urlForWebView = webViewUrlValue.split(";");
        }
        String browserUrlValue = ParseUtils.parseString(parser, "URLForBrowser", null);
        if (browserUrlValue != null) {
            urlForBrowser = browserUrlValue.split(";");
        }
        vast = ParseUtils.parseString(parser, "VASTTemplate", null);
        waitForAd = ParseUtils.parseInteger(parser, "WaitForAd", 0);
        splashOnLoad = ParseUtils.parseInteger(parser, "SplashOnLoad", 2);
        // This writes a static on ScreenPicture, not a template field. When the attribute is
        // missing, the default depends on DeviceUtils.sIsTabletDevice: 200 on tablets and 100
        // otherwise.
        ScreenPicture.SMALL_PICTURE_SIZE = ParseUtils.parseInteger(parser, "SmallPictureSize", DeviceUtils.sIsTabletDevice ? 200 : 100);
        videoPlayerPage = ParseUtils.parseInteger(parser, "VideoPlayerPage", -1);
        // 3rd party SDK
        tapjoyKey = ParseUtils.parseString(parser, "TapjoyAndroidKey", null);
        geoLock = ParseUtils.parseString(parser, "GeoLock", null);
        defaultFieldsValues = ParseUtils.parseString(parser, "DefaultFieldsValues", null);
        notPersistentFields = ParseUtils.parseStringArray(parser, "NotPersistentFields", ";");
        security = ParseUtils.parseString(parser, "Security", null);
        adWordsId = ParseUtils.parseString(parser, "AdWordsAndroidConversion", null);
        testFairy = ParseUtils.parseString(parser, "TestFairyToken", null);
        locationService = ParseUtils.parseInteger(parser, "LocationService", 0);
        locationBgnd = ParseUtils.parseInteger(parser, "LocationInBackground", 0);
        locationTime = ParseUtils.parseInteger(parser, "LocationTime", 120);
        uploadLocation = ParseUtils.parseString(parser, "UploadLocation", null);
        uploadFrequency = ParseUtils.parseInteger(parser, "UploadFrequency", 3600);
        deviceList = ParseUtils.parseString(parser, "DeviceList", null);
        defaultCurrencyCode = ParseUtils.parseString(parser, "Currency", "USD");
        // Portal events
        Portal.SUCCESSFUL_STATUS = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulStatus", null));
        Portal.SUCCESSFUL_LOGIN = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulLogin", null));
        Portal.SUCCESSFUL_LOGOUT = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulLogout", null));
        Portal.SUCCESSFUL_REGISTER = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulRegister", null));
        Portal.SUCCESSFUL_UPDATE = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulUpdate", null));
        Portal.SUCCESSFUL_STARTUP = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulStartup", null));
        Portal.SUCCESSFUL_PLUGIN = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulPlugin", null));
        Portal.SUCCESSFUL_PURCHASE = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "SuccessfulPurchase", null));
        // Portal's error message and upload limits are also global. The limits fall back to 1024
        // and 10 when their attributes are missing.
        Portal.UNEXPECTED_ERROR = ParseUtils.parseString(parser, "ErrorMessage", null);
        Portal.UPLOAD_PICTURE_SIZE = ParseUtils.parseInteger(parser, "UploadPictureSize", 1024);
        Portal.UPLOAD_VIDEO_LENGTH = ParseUtils.parseInteger(parser, "UploadVideoLength", 10);
        // Player events
        MediaManager.PLAYER_AT_25 = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "PlayerAt25", null));
        MediaManager.PLAYER_AT_50 = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "PlayerAt50", null));
        MediaManager.PLAYER_AT_75 = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "PlayerAt75", null));
        MediaManager.PLAYER_AT_95 = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "PlayerAt95", null));
        MediaManager.PLAYER_SKIP_TO_NEXT = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "PlayerSkipToNext", null));
        // Beacon adjustments
        int beaconDelay = ParseUtils.parseInteger(parser, "BeaconDelay", -1);
        // Only a value of zero or more is passed on, so a missing or negative BeaconDelay leaves
        // the beacons manager's current delay unchanged. When a value is passed, GaiaApp's module
        // must already be available at parse time.
        if (beaconDelay >= 0) {
            GaiaApp.module().getBeaconsManager().setDelay(beaconDelay);
        }
    }
}
