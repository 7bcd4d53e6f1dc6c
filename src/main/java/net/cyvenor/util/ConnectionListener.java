package net.cyvenor.util;

/**
 * Told when the network connection comes back while a page is loading.
 */
public interface ConnectionListener {

	void onConnectionRestored();
}
