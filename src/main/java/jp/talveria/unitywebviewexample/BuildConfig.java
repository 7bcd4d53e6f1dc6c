package jp.talveria.unitywebviewexample;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
