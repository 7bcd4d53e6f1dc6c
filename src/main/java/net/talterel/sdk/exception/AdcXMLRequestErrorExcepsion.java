package net.talterel.sdk.exception;

/**
 * A checked exception, so callers must catch or declare it. The four constructors match those of
 * Exception.
 */
public class AdcXMLRequestErrorExcepsion extends Exception {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * コンストラクター
	 */
	public AdcXMLRequestErrorExcepsion() {
	}

	/**
	 * コンストラクター
	 * @param detailMessage
	 */
	public AdcXMLRequestErrorExcepsion(String detailMessage) {
		super(detailMessage);
	}
	
	/**
	 * コンストラクター
	 * @param throwable
	 */
	public AdcXMLRequestErrorExcepsion(Throwable throwable) {
		super(throwable);
	}

	/**
	 * コンストラクター
	 * @param detailMessage
	 * @param throwable
	 */
	public AdcXMLRequestErrorExcepsion(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}


}
