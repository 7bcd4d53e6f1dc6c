/*
 * Unchecked exception with no message, cause or members of its own, so throwers need not declare
 * it.
 */
package net.talterel.sdk.exception;

public final class AdcContextNullPointerException extends RuntimeException {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;


}
