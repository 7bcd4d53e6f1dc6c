/*
 * Background task that runs the owner's request step through AdController.access$5100. A
 * JSONException or AdRequestException from that step becomes a debug log line instead of escaping
 * the thread.
 */
package jp.co.imobile.android;

import org.json.JSONException;

/**
 * 広告リクエストの実行タスクをあらわします
 *
 */
final class AdRequestRunnable implements Runnable {

  final AdController owner;

  AdRequestRunnable(AdController owner) {
    this.owner = owner;
  }

  /**
   * 広告リクエストを実行し、失敗した場合はログに記録します
   *
   */
  @Override
  public final void run() {
    try {
      AdController.access$5100(this.owner);
    } catch (JSONException e) {
      AdLog.debug("Unknown error", this.owner, "ex:", e.toString());
    } catch (AdRequestException e) {
      AdLog.debug("Unknown error", this.owner, "ex:", e.toString());
    }
  }
}
