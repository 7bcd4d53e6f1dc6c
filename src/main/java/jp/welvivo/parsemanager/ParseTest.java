/*
 * Test screen that enables ParseManager debug mode, initialises it with this activity and
 * "ShowBanner", then opens PopupProxyActivity whenever button2 is tapped.
 */
package jp.welvivo.parsemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import jp.welvivo.pushnotification.ParseManager;
import jp.welvivo.pushnotification.PopupProxyActivity;

public class ParseTest extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parse_test);

		// The static flag is set before Init runs.
		ParseManager.DEBUG = true;
		
		ParseManager.Init(this, "ShowBanner");

		findViewById(R.id.button2).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d("AAA", ">>>>>>>>>>>>>DD>D>>D>>>D>D");
						// Explicit intent naming PopupProxyActivity by class, built with this
						// activity as the context.
						Intent t = new Intent(ParseTest.this,
								PopupProxyActivity.class);

						ParseTest.this.startActivity(t);
					}

				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.parse_test, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}

}
