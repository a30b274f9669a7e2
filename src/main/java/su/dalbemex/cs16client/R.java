package su.dalbemex.cs16client;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130771968;

    public static int ic_launcher_cz_background = 2130771969;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_cz_foreground = 2130837504;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int bt_foreground = 2130903040;

    public static int ic_launcher = 2130903041;

    public static int ic_launcher_cz = 2130903042;

    public static int ic_launcher_cz_round = 2130903043;

    public static int ic_launcher_foreground = 2130903044;

    public static int ic_launcher_monochrome = 2130903045;

    public static int ic_launcher_round = 2130903046;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2130968576;
  }
}
