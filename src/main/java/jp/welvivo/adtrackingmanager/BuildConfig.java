package jp.welvivo.adtrackingmanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
