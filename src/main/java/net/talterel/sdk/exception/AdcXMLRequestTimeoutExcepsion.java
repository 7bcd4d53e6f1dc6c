package net.talterel.sdk.exception;

/**
 * A checked exception, so callers must catch or declare it. The four constructors match those of
 * Exception.
 */
public class AdcXMLRequestTimeoutExcepsion extends Exception {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * コンストラクター
	 */
	public AdcXMLRequestTimeoutExcepsion() {
	}

	/**
	 * コンストラクター
	 * @param detailMessage
	 */
	public AdcXMLRequestTimeoutExcepsion(String detailMessage) {
		super(detailMessage);
	}
	
	/**
	 * コンストラクター
	 * @param throwable
	 */
	public AdcXMLRequestTimeoutExcepsion(Throwable throwable) {
		super(throwable);
	}

	/**
	 * コンストラクター
	 * @param detailMessage
	 * @param throwable
	 */
	public AdcXMLRequestTimeoutExcepsion(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}


}
