package jp.co.imobile.android;

/**
 * An ad of a request, with the result that its delivery reports.
 */
final class AdResultPair {

    final AdInfo adInfo;
    final AdRequestResult result;

    AdResultPair(AdInfo adInfo, AdRequestResult result) {
        this.adInfo = adInfo;
        this.result = result;
    }
}
