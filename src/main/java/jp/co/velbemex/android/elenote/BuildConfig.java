package jp.co.velbemex.android.elenote;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.velbemex.android.elenote";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "defaultApp";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "1.15.7";
}
