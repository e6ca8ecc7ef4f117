package id.raldaza.android;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131427328;
  }

  public static final class string {
    private string() {}

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131558438;

    public static int com_google_firebase_crashlytics_version_control_info = 2131558439;

    public static int gcm_defaultSenderId = 2131558461;

    public static int google_api_key = 2131558462;

    public static int google_app_id = 2131558463;

    public static int google_crash_reporting_api_key = 2131558464;

    public static int google_storage_bucket = 2131558465;

    public static int project_id = 2131558536;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131755008;

    public static int data_extraction_rules = 2131755009;
  }
}
