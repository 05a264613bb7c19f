package com.talbelix.tjpz;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.talbelix.tjpz";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 136;
  public static final String VERSION_NAME = "0.7.66";
  public static final String DEFAULT_SERVER_BASE = "https://server.example";
  public static final String DEFAULT_RELAY_BASE = "http://192.168.112.245:8080";
}
