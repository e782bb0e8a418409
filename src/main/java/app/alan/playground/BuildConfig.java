package app.alan.playground;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.alan.playground";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 165245253;
  public static final String VERSION_NAME = "2.4.0";
}
