package net.cyvenor.util;

/**
 * The offer wall's server cannot be reached or its answer cannot be used.
 */
public class ServerConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerConnectionException(String detailMessage) {
		super(detailMessage);
	}
}
