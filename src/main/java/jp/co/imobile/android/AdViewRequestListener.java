package jp.co.imobile.android;

/**
 * Told how each ad request of an AdView ended.
 */
public interface AdViewRequestListener {

    void onCompleted(AdRequestResult result, AdView view);

    void onFailed(AdRequestResult result, AdView view);
}
