/*
 * Retries ParseManager.Init from a fresh activity, using the channel passed in its intent. It then
 * finishes at once, whether Init succeeded or not.
 */
package jp.welvivo.pushnotification;

import android.app.Activity;
import android.os.Bundle;

public class ParseProxyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			 final String channel = getIntent().getStringExtra("channel");
			 ParseManager.Init(ParseProxyActivity.this, channel);
		}catch(Exception e){
			
		}finally{
			ParseProxyActivity.this.finish();
		}
	}
}
