package jp.welvivo.frienger;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
