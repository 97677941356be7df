/*
 * Holds network settings and credentials as static values. The services host starts as
 * BuildConfig.SERVER and can be swapped at runtime with setServicesHost; getServicesURL joins the
 * scheme and the current host.
 */
package com.cybetec;

public class Config {
    public static final int NETWORK_TIMEOUT = 10000;

    public static final String SERVICES_SCHEME = "https";
    private static String SERVICES_HOST = BuildConfig.SERVER;
    public static final String SERVICES_USER = "services_user";
    public static final String SERVICES_PASSWORD = "SERVICES_PASSWORD_PLACEHOLDER";

    public static final String PORTAL_USER = "portal_user";
    public static final String PORTAL_PASSWORD = "PORTAL_PASSWORD_PLACEHOLDER";
    public static final String PAYMENT_USER = "payment_user";
    public static final String PAYMENT_PASSWORD = "PAYMENT_PASSWORD_PLACEHOLDER";

    public static boolean DEBUG_BORDERS;

    public static void setServicesHost(String host) {
        SERVICES_HOST = host;
    }

    public static String getServicesURL() {
        return String.format("%s://%s", SERVICES_SCHEME, SERVICES_HOST);
    }
}
