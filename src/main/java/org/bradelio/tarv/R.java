package org.bradelio.tarv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130837508;

    public static int tarv_ink = 2130837514;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2130968583;

    public static int ic_launcher_monochrome = 2130968584;

    public static int ic_world_library = 2130968585;

    public static int ic_world_live = 2130968586;

    public static int tarv_mark = 2130968676;

    public static int tarv_splash_icon = 2130968677;
  }

  public static final class font {
    private font() {}

    public static int jetbrains_mono_bold = 2131034112;

    public static int jetbrains_mono_medium = 2131034113;

    public static int jetbrains_mono_regular = 2131034114;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;

    public static int ic_launcher_round = 2131296257;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361793;

    public static int playback_channel = 2131361900;
  }

  public static final class style {
    private style() {}

    public static int Theme_Tarv = 2131427343;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131558400;
  }
}
