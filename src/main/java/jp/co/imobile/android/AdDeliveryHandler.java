package jp.co.imobile.android;

import java.util.List;

/**
 * Receives a request's ads (a list of AdResultPair), or its error, on the main thread.
 */
interface AdDeliveryHandler {

    DeliverResult deliver(List adResults);

    void onRequestError(AdRequestResult result);
}
