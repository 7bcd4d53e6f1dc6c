/*
 * Stand-in for Google Play's purchase screen: nothing is sold, so it comes back at once as cancelled by the
 * user (RESULT_CANCELED, RESPONSE_CODE 1).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		finish();
	}
}
