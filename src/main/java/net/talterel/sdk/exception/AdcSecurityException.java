package net.talterel.sdk.exception;

/**
 * A checked exception, so callers must catch or declare it. The constructors match those of
 * Exception.
 */
public class AdcSecurityException extends Exception {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * コンストラクター
	 */
	public AdcSecurityException() {
	}

	/**
	 * コンストラクター
	 * @param detailMessage
	 */
	public AdcSecurityException(String detailMessage) {
		super(detailMessage);
	}
	
	/**
	 * コンストラクター
	 * @param throwable
	 */
	public AdcSecurityException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * コンストラクター
	 * @param detailMessage
	 * @param throwable
	 */
	public AdcSecurityException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}


}
