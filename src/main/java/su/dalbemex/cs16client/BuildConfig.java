package su.dalbemex.cs16client;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "uz.boosttop.cs16";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "git";
  public static final int VERSION_CODE = 40560396;
  public static final String VERSION_NAME = "1.0-vendor-98f4f25";
  public static final Boolean IS_GOOGLE_PLAY_BUILD = false;
}
