package cn.norlevik.roomtest;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "cn.norlevik.roomtest";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.2.1";
  public static final int VERSION_CODE = 3;
  public static final String ROOM_ENDPOINT = "https://rooms.example";
}
