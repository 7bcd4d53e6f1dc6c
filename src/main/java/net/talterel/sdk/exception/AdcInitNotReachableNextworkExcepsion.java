/*
 * Checked exception, so any method that throws it must declare or catch it. Its four constructors
 * pass an optional message and cause straight to Exception.
 */
package net.talterel.sdk.exception;

public class AdcInitNotReachableNextworkExcepsion extends Exception {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * コンストラクター
	 */
	public AdcInitNotReachableNextworkExcepsion() {
	}

	/**
	 * コンストラクター
	 * @param detailMessage
	 */
	public AdcInitNotReachableNextworkExcepsion(String detailMessage) {
		super(detailMessage);
	}
	
	/**
	 * コンストラクター
	 * @param throwable
	 */
	public AdcInitNotReachableNextworkExcepsion(Throwable throwable) {
		// With only a cause, the message becomes the cause's toString, or null if the cause is
		// null, as Exception defines.
		super(throwable);
	}

	/**
	 * コンストラクター
	 * @param detailMessage
	 * @param throwable
	 */
	public AdcInitNotReachableNextworkExcepsion(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}


}
