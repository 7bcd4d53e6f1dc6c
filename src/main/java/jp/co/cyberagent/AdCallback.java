package jp.co.cyberagent;

/**
 * The listener interface for receiving advertisement events.
 *
 */
public interface AdCallback
{
    /**
     * Called when an ad is received.
     */
	void didReceiveAd();
	
	/**
     * Called when the returned ad is empty.
     */
	void didReceiveEmptyAd();
	
	/**
     * Called when an ad could not be loaded.
     */
	void didFailToReceiveAdWithError();
}
