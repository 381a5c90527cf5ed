package com.dranozo.messenger;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background=0x7f07005d;
    public static int ic_launcher_foreground=0x7f07005e;
    public static int ic_stat_msg=0x7f07005f;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_round=0x7f0c0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int ring_cat=0x7f0d0000;
    public static int ring_german=0x7f0d0001;
    public static int ring_skype=0x7f0d0002;

    private raw() {}
  }

  public static final class string {
    public static int app_name=0x7f0e001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_TSMessenger=0x7f0f010f;

    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f110000;
    public static int network_security_config=0x7f110001;

    private xml() {}
  }
}
