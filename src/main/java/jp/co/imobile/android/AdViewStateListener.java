package jp.co.imobile.android;

/**
 * Told when the user comes back from an ad that an AdView opened.
 */
public interface AdViewStateListener {

    void onDismissAdScreen(AdView view);
}
