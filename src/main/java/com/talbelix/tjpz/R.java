package com.talbelix.tjpz;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034176;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165298;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    private mipmap() {}
  }

  public static final class raw {
    public static int wav_error2 = 2131558400;

    public static int wav_ok = 2131558401;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131623964;
    private string() {}
  }

  public static final class style {
    public static int Theme_TJPZ = 2131689743;

    public static int Theme_TJPZ_Fullscreen = 2131689744;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131820544;

    public static int network_security_config = 2131820545;

    private xml() {}
  }
}
