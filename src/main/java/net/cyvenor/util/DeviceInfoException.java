package net.cyvenor.util;

/**
 * The device's information cannot be read, or the device fails the environment check.
 */
public class DeviceInfoException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceInfoException(String detailMessage) {
		super(detailMessage);
	}
}
