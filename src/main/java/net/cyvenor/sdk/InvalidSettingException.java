/*
 * Checked exception for invalid settings, offering the four standard Exception constructors with a
 * message, a cause, both or neither.
 */
package net.cyvenor.sdk;

/**
 * 不正な設定のときに発生する例外。
 */
public class InvalidSettingException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidSettingException() {
		super();
	}

	public InvalidSettingException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidSettingException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public InvalidSettingException(Throwable cause) {
		super(cause);
	}
}
