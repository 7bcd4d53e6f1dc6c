/*
 * Shows the tutorial screen with a language-dependent agreement text, terms and privacy links, a
 * back image and a next button. Pressing next disables the button and starts an
 * UpdateTutorialStatus background task against a URL built from GlobalData values.
 * callbackUpdateTutorialStatus takes a success flag, re-enables the button, stores the "tutorial"
 * preference only on success, and in both cases opens HomeActivity and finishes. The back key and
 * the back image both set GlobalData.isQuit before leaving, and GlobalData.isRunning is true from
 * onCreate until onStop.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import jp.welvivo.frienger.connect.UpdateTutorialStatus;
import jp.welvivo.frienger.utils.Log;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("ShowToast")
public class TutorialActivity extends FragmentActivity implements View.OnClickListener {
	LinearLayout llTermAndPrivacy;
	TextView txtTerm, txtPrivacy, txtEng, txtJP;
	Button btnNext;
	ImageView imgBackToGame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.printLog(2, "start tutorial");
		super.onCreate(savedInstanceState);
		GlobalData.isRunning = true;
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Publishes this activity through shared global state.
		GlobalData.application = TutorialActivity.this;

		// Layouts and view ids are resolved by name at runtime instead of through R constants;
		// getIdentifier returns 0 for an unknown name.
		setContentView(getApplication().getResources().getIdentifier("fg_tutorial_layout", "layout",
				getApplication().getPackageName()));

		llTermAndPrivacy = (LinearLayout) findViewById(getApplication().getResources().getIdentifier("llTermAndPrivacy",
				"id", getApplication().getPackageName()));

		txtEng = (TextView) findViewById(getApplication().getResources().getIdentifier("txtEngPrivacyAgree", "id",
				getApplication().getPackageName()));
		txtJP = (TextView) findViewById(getApplication().getResources().getIdentifier("txtJPPrivacyAgree", "id",
				getApplication().getPackageName()));

		// Only "ja" shows the Japanese agreement text; any other language value shows the English
		// one.
		if (GlobalData.LANGUAGE.equals("ja")) {
			txtEng.setVisibility(View.GONE);
			txtJP.setVisibility(View.VISIBLE);
		} else {// Other languages
			txtEng.setVisibility(View.VISIBLE);
			txtJP.setVisibility(View.GONE);
		}

		txtTerm = (TextView) findViewById(getApplication().getResources().getIdentifier("txtTerm", "id",
				getApplication().getPackageName()));
		txtPrivacy = (TextView) findViewById(getApplication().getResources().getIdentifier("txtPrivacy", "id",
				getApplication().getPackageName()));
		btnNext = (Button) findViewById(getApplication().getResources().getIdentifier("btnNext", "id",
				getApplication().getPackageName()));
		btnNext.setOnClickListener(this);

		imgBackToGame = (ImageView) findViewById(getApplication().getResources().getIdentifier("imgBackToGame", "id",
				getApplication().getPackageName()));
		imgBackToGame.setOnClickListener(this);

		txtTerm.setOnClickListener(this);
		txtPrivacy.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each click re-resolves the candidate ids by name and compares them with the clicked
		// view's id.
		if (id == getApplication().getResources().getIdentifier("btnNext", "id",
				getApplication().getPackageName())) {
			// Blocks repeated taps from starting a second request; callbackUpdateTutorialStatus
			// clears this.
			btnNext.setClickable(false);
			String h = GlobalData.getAuthentication();
			// From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread pool
			// lets this request run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// For example, APP_ID 5 and USER_ID 42 give BASE_URL +
				// "/api/v1/apps/5/user/42/tutorial/?h=" followed by the authentication value.
				UpdateTutorialStatus updateTutorial = new UpdateTutorialStatus(this, GlobalData.BASE_URL
						+ "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + GlobalData.USER_ID + "/tutorial/?h=" + h);
				updateTutorial.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Test");
			} else {
				UpdateTutorialStatus updateTutorial = new UpdateTutorialStatus(this, GlobalData.BASE_URL
						+ "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + GlobalData.USER_ID + "/tutorial/?h=" + h);
				updateTutorial.execute();
			}
		} else if (id == getApplication().getResources().getIdentifier("imgBackToGame", "id",
				getApplication().getPackageName())) {
			GlobalData.isQuit = true;
			finish();
		} else if (id == getResources().getIdentifier("txtTerm", "id", getPackageName())) {
			// Both links open the same activity and differ only in the "type" extra.
			Intent inTerm = new Intent(this, PrivacyTermActivity.class);
			inTerm.putExtra("type", PrivacyTermActivity.TERM);
			startActivity(inTerm);
		} else if (id == getResources().getIdentifier("txtPrivacy", "id", getPackageName())) {
			Intent inPrivacy = new Intent(this, PrivacyTermActivity.class);
			inPrivacy.putExtra("type", PrivacyTermActivity.PRIVACY);
			startActivity(inPrivacy);
		}
	}

	@Override
	public void onBackPressed() {
		GlobalData.isQuit = true;
		super.onBackPressed();
	}

	public void callbackUpdateTutorialStatus(boolean status) {
		btnNext.setClickable(true);
		if (status) {
			// Mode 0 is MODE_PRIVATE.
			SharedPreferences settings = getSharedPreferences(GlobalData.SETTING_KEY, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("tutorial", status);
			// commit() writes synchronously, so the flag is on disk before HomeActivity starts.
			editor.commit();
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			Log.printLog(2, "go to home 1");
			finish();
		} else {
			// On failure the preference is left untouched, but the user still goes on to
			// HomeActivity after the toast.
			int iResourceId = getApplication().getResources().getIdentifier("fg_update_tutorial_status_fail", "string",
					getApplication().getPackageName());
			Toast.makeText(this, iResourceId, 1000).show();

			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			Log.printLog(2, "go to home");
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop calls are paired with onStart and onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cleared here and set again only in onCreate.
		GlobalData.isRunning = false;
		EasyTracker.getInstance(this).activityStop(this);
	}
}
