package com.rm.vcj;

public final class R {
  private R() {}

  public final static class drawable {
    @java.lang.SuppressWarnings("ALL")
    private drawable() {}

    public static int ic_launcher_background = 0x7f06005f;

    public static int ic_launcher_foreground = 0x7f060060;
  }

  public final static class layout {
    @java.lang.SuppressWarnings("ALL")
    private layout() {}

    public static int activity_main = 0x7f0a001c;

    public static int js_prompt = 0x7f0a001e;
  }

  public final static class mipmap {
    @java.lang.SuppressWarnings("ALL")
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;
  }

  public final static class string {
    @java.lang.SuppressWarnings("ALL")
    private string() {}

    public static int app_name = 0x7f0c001b;

    public static int app_name_dev = 0x7f0c001c;

    public static int default_web_client_id = 0x7f0c001e;

    public static int firebase_database_url = 0x7f0c001f;

    public static int gcm_defaultSenderId = 0x7f0c0020;

    public static int google_api_key = 0x7f0c0021;

    public static int google_app_id = 0x7f0c0022;

    public static int google_crash_reporting_api_key = 0x7f0c0023;

    public static int google_storage_bucket = 0x7f0c0024;

    public static int js_dialog_title = 0x7f0c0025;

    public static int js_dialog_title_default = 0x7f0c0026;

    public static int project_id = 0x7f0c0027;
  }

  public final static class id {
    @java.lang.SuppressWarnings("ALL")
    private id() {}

    public static int blockly_webview = 0x7f07004f;

    public static int js_prompt_message = 0x7f07008e;

    public static int js_prompt_value = 0x7f07008f;

    public static int root = 0x7f0700b7;
  }

  public final static class color {
    @java.lang.SuppressWarnings("ALL")
    private color() {}

    public static int colorAccent = 0x7f040029;

    public static int colorPrimary = 0x7f04002a;

    public static int colorPrimaryDark = 0x7f04002b;
  }

  public final static class style {
    @java.lang.SuppressWarnings("ALL")
    private style() {}

    public static int AppTheme = 0x7f0d0005;
  }

  public final static class xml {
    @java.lang.SuppressWarnings("ALL")
    private xml() {}

    public static int provider_paths = 0x7f0f0000;
  }
}
