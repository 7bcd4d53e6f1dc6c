package net.cyvenor.sdk;

/**
 * Callback action
 */
public interface TrackAction {

	/**
	 * Takes no arguments and returns nothing; the implementation supplies the action.
	 */
	public void execute();
}
