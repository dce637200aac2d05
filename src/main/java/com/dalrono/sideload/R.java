package com.dalrono.sideload;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_bg = 2130968584;

    public static int ic_launcher_fg = 2130968585;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
  }

  public static final class style {
    private style() {}

    public static int Theme_Sideload = 2131361809;

    public static int Theme_Sideload_Starting = 2131361810;
  }
}
