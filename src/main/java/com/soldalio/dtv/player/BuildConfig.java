package com.soldalio.dtv.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soldalio.sbtvd.eachnplayer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eachnSBTVD";
  public static final int VERSION_CODE = 166;
  public static final String VERSION_NAME = "2.0.166";
}
