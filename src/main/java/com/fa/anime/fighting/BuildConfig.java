package com.fa.anime.fighting;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fa.anime.fighting";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 200049;
  public static final String VERSION_NAME = "1.4.9";
}
