/*
 * Task that reports an AdInfo's outcome to its owner through AdController.access$5600. It reads
 * isHouseAd only when run to choose HOUSE_AD_RESULT or DELIVER_RESULT.
 */
package jp.co.imobile.android;

/**
 * 広告表示処理をあらわします
 * ハウス広告かどうかによって結果を指定します
 *
 */
final class AdShowRunnable implements Runnable {

    private final AdInfo result;
    final AdController owner;

    AdShowRunnable(AdController owner, AdInfo result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        AdController.access$5600(this.owner, this.result.isHouseAd() ? AdRequestResult.HOUSE_AD_RESULT : AdRequestResult.DELIVER_RESULT);
    }
}
