/*
 * Task that hands a fixed AdRequestResult, captured at construction, to the owner through
 * AdController.access$5600 when run.
 */
package jp.co.imobile.android;

/**
 * 広告取得結果の表示処理をあらわします
 *
 */
final class AdResultRunnable implements Runnable {

    final AdController owner;
    private final AdRequestResult result;

    AdResultRunnable(AdController owner, AdRequestResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        AdController.access$5600(this.owner, this.result);
    }

}
