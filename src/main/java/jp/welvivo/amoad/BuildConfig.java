package jp.welvivo.amoad;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
