/*
 * Shows an error screen whose close button finishes the activity, and reports start and stop to
 * EasyTracker analytics. The layout and view ids are looked up by resource name at runtime.
 */
package jp.welvivo.frienger;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

public class ErrorActivity extends Activity implements OnClickListener {

	@Override
	public void onClick(View v) {
		// The id is resolved by name on each click, and a click from any other view does nothing.
		if (v.getId() == getApplication().getResources().getIdentifier("btnClose", "id", getApplication().getPackageName())) {
			finish();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getApplication().getResources().getIdentifier("error_layout", "layout", getApplication().getPackageName()));
		// Makes this activity the shared current activity in GlobalData, as GalleryActivity also
		// does in its onCreate.
		GlobalData.application = this;
		Button btnClose = (Button) findViewById(getApplication().getResources().getIdentifier("btnClose", "id", getApplication().getPackageName()));
		btnClose.setOnClickListener(this);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStart(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStop(this);
    }

}
