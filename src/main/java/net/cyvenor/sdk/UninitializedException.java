package net.cyvenor.sdk;

/**
 * APIの初期化前にAPIを呼び出したときに発生する例外
 *
 */
public class UninitializedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ
	 */
	public UninitializedException() {
		super();
	}
	
	/**
	 * Messageを格納するコンストラクタ
	 * 
	 * @param detailMessage 例外概要
	 */
	public UninitializedException(String detailMessage) {
		super(detailMessage);
	}
	
	/**
	 * Messageと例外情報を格納するコンストラクタ
	 * 
	 * @param detailMessage 例外概要
	 * @param throwable 原因となった例外
	 */
	public UninitializedException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	/**
	 * 例外情報を格納するコンストラクタ
	 * 
	 * @param throwable 原因となった例外
	 */
	public UninitializedException(Throwable throwable) {
		super(throwable);
	}
}
