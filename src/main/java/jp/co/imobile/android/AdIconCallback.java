package jp.co.imobile.android;

/**
 * A controller's listener: a view's request listener, with what the view's run mode asks.
 */
interface AdIconCallback {

    void notifyCompleted(AdRequestResult result);

    void notifyFailed(AdRequestResult result);

    boolean isDeliverStopped();

    boolean isNotFoundOrError();
}
