/*
 * Reports any exception that escapes a thread to AdLog's logger as an error, with the thread's
 * name and the throwable.
 */
package jp.co.imobile.android;

/**
 * 未検出の例外を検出し処理するクラスです
 *
 */
final class UncaughtHandler implements Thread.UncaughtExceptionHandler {

  @Override
  public final void uncaughtException(Thread t, Throwable e)
  {
    AdLog.getLogger().error(
      "AdControllerBase Thread",
      new StringBuilder().append("thread uncaught exception[params]thread name:").append(t.getName()).toString(), e);
  }
}
