package jp.co.imobile.android;

/**
 * A request that failed, with the result to report for it.
 */
final class AdRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    private final AdRequestResult result;

    AdRequestException(AdRequestResultType type, String message) {
        super(message);
        this.result = new AdRequestResult(type, message);
    }

    final AdRequestResult getResult() {
        return this.result;
    }
}
