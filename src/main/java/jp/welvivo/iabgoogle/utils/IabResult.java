package jp.welvivo.iabgoogle.utils;

/**
 * The outcome of a billing operation: a Play billing response code (0 = OK) or one of the helper's own
 * negative codes, and a message without double quotes (it is put into Unity's JSON as it is).
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response " + response + ")";
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
