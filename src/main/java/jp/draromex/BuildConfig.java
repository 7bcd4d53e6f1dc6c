package jp.draromex;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
