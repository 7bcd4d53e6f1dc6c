/*
 * Activity started with title and message extras only to host the alert dialog from
 * Presentation.showPopup, whose Ok button finishes it.
 */
package jp.welvivo.pushsdk;

import android.app.Activity;
import android.os.Bundle;

public class PopupProxyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String title = getIntent().getStringExtra("title");
		String message = getIntent().getStringExtra("message");
		
		Presentation.showPopup(this, title, message);
	}

}
