package com.cybetec;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.cyvolia.hidabroot";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "client";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "3.0.0";
    public static final boolean DEBUG = false;
    public static final boolean HTML_APP = false;
    public static final String PATH_CELL = "hidabrut/hid/f27b71d0-6da8-43de-97e2-ba6def1da182/1";
    public static final TemplateMode TEMPLATE = TemplateMode.PUBLISHED;
    public static final String SERVER = "services.example";
    public static final boolean WORK_OFFLINE = true;
    public static final String PATH_PAD = "hidabrut/hid/f27b71d0-6da8-43de-97e2-ba6def1da182/1";
    public static final boolean PAYPAL = false;
    public static final String BILLING_KEY = null;
    public static final boolean PDF = false;
    public static final String DORLEBEX_ID = null;
    public static final String DORLEBEX_TOKEN = null;
    public static final String RADAEE_COMPANY = null;
    public static final String RADAEE_MAIL = null;
    public static final String RADAEE_KEY = null;
    public static final String FLURRY = null;
    public static final boolean OPEN_IN_PORTRAIT = false;
    public static final String SINCH_APP_KEY = null;
    public static final String SINCH_APP_SECRET = null;
    public static final String SINCH_USER_ID = null;
    public static final boolean NOTIFICATION_MULT = false;
    public static final String NOTIFICATION_COLOR = "#305f56";
}
