package net.cyvenor.util;

/**
 * The offer wall's server is under maintenance (HTTP 503).
 */
public class ServerMaintenanceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerMaintenanceException(String detailMessage) {
		super(detailMessage);
	}
}
