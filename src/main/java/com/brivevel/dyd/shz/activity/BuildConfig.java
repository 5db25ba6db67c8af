package com.brivevel.dyd.shz.activity;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
}
