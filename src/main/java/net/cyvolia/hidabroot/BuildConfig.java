package net.cyvolia.hidabroot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.cyvolia.hidabroot";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.9.3";
  public static final int VERSION_CODE = 50903;
}
