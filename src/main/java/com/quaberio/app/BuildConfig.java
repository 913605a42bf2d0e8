package com.quaberio.app;

public final class BuildConfig {
  public static final boolean BETA = false;

  public static final String BUILD_TYPE = "debug";

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String VERSION_NAME = "0.3.7";

  public static final boolean SMOOTH = true;

  public static final String UPDATE_MANIFEST_URL = "https://updates.example/clones-manifest.json";

  public static final String APPLICATION_ID = "com.quaberio.app";

  public static final int VERSION_CODE = 73;
}
