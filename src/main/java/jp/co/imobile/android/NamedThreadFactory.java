/*
 * Names each thread by incrementing the shared AdLog.threadCount, so names stay distinct across
 * factory instances. It also attaches AdLog.uncaughtHandler to every thread it creates.
 */
package jp.co.imobile.android;

import java.util.concurrent.ThreadFactory;

/**
 * 広告表示に必要なThreadのファクトリークラスです
 *
 */
final class NamedThreadFactory implements ThreadFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "i-mobile SDK #" + AdLog.threadCount.incrementAndGet());
        thread.setUncaughtExceptionHandler(AdLog.uncaughtHandler);
        return thread;
    }
}
