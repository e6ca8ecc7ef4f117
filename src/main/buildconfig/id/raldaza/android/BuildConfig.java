package id.raldaza.android;

public final class BuildConfig {
  public static final boolean DEBUG = ${app.debug};
  public static final String APPLICATION_ID = "id.raldaza.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "0.3.0";
  public static final String API_URL = "${app.apiUrl}";
}
