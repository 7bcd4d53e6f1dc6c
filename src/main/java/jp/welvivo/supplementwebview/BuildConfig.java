package jp.welvivo.supplementwebview;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
