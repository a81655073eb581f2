package com.rm.vcj;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vex.vexcode.blocks.go";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "go";
  public static final int VERSION_CODE = 234305103;
  public static final String VERSION_NAME = "4.67.0.6-f494373734";
}
