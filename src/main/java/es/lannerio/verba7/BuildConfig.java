package es.lannerio.verba7;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "es.lannerio.verba7";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "2.2.9";
  // Fields from build type: release
  public static final String BASE_URL = "http://app.wordgame.example/api2/";
  public static final String play_url = "https://play.google.com/store/apps/details?id=es.lannerio.verba7";
}
