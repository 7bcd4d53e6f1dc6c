/*
 * Settings menu whose rows open the notification settings, PrivacyTermActivity in help, terms,
 * privacy or notice mode, or a feedback email through a chooser. Leaving with the hardware back
 * key or imgBack sets result code 4 for the caller. imgBackToGame sets GlobalData.isQuit, which
 * this and the other activities check on resume and on return from a child, so the whole chain
 * finishes. onCreate follows the same restore check as the other screens: if
 * GlobalData.application was null it resets the app instead of wiring the rows. resetScreen
 * restarts this screen without animation.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

@SuppressLint("ShowToast")
public class SettingActivity extends Activity implements OnClickListener  {
	ImageView imgBack, imgBackToGame;
	LinearLayout llNofication, llHelp, llTerm, llTermBusiness, llFAQ, llFriengerNotification;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs when any child screen returns; if isQuit was set there, this screen closes too,
		// carrying the unwinding further back.
		if (GlobalData.isQuit)
			finish();
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not see code 4.
		this.setResult(4);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Ids are compared with values resolved by name through getIdentifier, so each row's
		// layout id must match these names.
		if (v.getId() == (Integer) getApplication().getResources()
				.getIdentifier("imgBack", "id", getApplication().getPackageName())) {
			this.setResult(4);
			finish();
		} else if (v.getId() == (Integer) getApplication().getResources()
				.getIdentifier("llNofication", "id", getApplication().getPackageName())) {
			startActivity(new Intent(this, NotificationSettingActivity.class));
		} else if (v.getId() == (Integer) getApplication().getResources()
				.getIdentifier("llHelp", "id", getApplication().getPackageName())) {
			Intent i = new Intent(this, PrivacyTermActivity.class);
			i.putExtra("type", PrivacyTermActivity.HELP);
			startActivity(i);
		} else if (v.getId() == (Integer) getApplication().getResources()
				.getIdentifier("llTerm", "id", getApplication().getPackageName())) {
			Intent i = new Intent(this, PrivacyTermActivity.class);
			i.putExtra("type", PrivacyTermActivity.TERM);
			startActivity(i);
		} else if (v.getId() == (Integer) getApplication().getResources()
				.getIdentifier("llTermBusiness", "id", getApplication().getPackageName())) {
			Intent i = new Intent(this, PrivacyTermActivity.class);
			// The llTermBusiness row opens the PRIVACY page.
			i.putExtra("type", PrivacyTermActivity.PRIVACY);
			startActivity(i);
		} else if (v.getId() == (Integer) getApplication().getResources()
				.getIdentifier("llFriengerNotification", "id", getApplication().getPackageName())) {
			Intent i = new Intent(this, PrivacyTermActivity.class);
			i.putExtra("type", PrivacyTermActivity.NOTIFY);
			startActivity(i);
		} else if (v.getId() == (Integer) getApplication().getResources()
				.getIdentifier("llFAQ", "id", getApplication().getPackageName())) {
			
	        // ACTION_SEND with the message/rfc822 type limits the chooser to apps that handle
	        // mail; recipient, subject and body all come from string resources.
	        Intent mail = new Intent(((Intent.ACTION_SEND)));
	        mail.setType("message/rfc822");
	        mail.putExtra(Intent.EXTRA_EMAIL, new String[] {getResources().getString(getResources()
                    .getIdentifier("fg_feedback_email", "string",
                    		getPackageName()))});
	        mail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(getResources()
                    .getIdentifier("fg_feedback_subject", "string",
                            getPackageName())));
	        mail.putExtra(Intent.EXTRA_TEXT, getResources().getString(getResources()
                    .getIdentifier("fg_feedback_content", "string",
                            getPackageName())));
	        String choosemail = getResources().getString(getResources()
                    .getIdentifier("fg_feedback_choosemail", "string",
                    		getPackageName()));
	        String nomail = getResources().getString(getResources()
                    .getIdentifier("fg_feedback_nomail_error", "string",
                            getPackageName()));
	        
	        // Without any app able to send mail, the chooser cannot start and a toast with the
	        // no-mail message is shown instead.
	        try {    
	            startActivity(Intent.createChooser(mail, choosemail));
	        } catch (ActivityNotFoundException ex) {
	            Toast.makeText(this, nomail, 1000).show();                
	        }
		} else if (v.getId() == (Integer) getResources().getIdentifier("imgBackToGame",
				"id", getPackageName()) ){
			GlobalData.isQuit = true;
			finish();
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared flag set here and cleared in onStop.
		GlobalData.isRunning = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The previous value is kept to detect lost shared state; null leads to
		// GlobalData.resetApp and none of the rows get click listeners.
		Context oldContext = GlobalData.application;
		GlobalData.application = this;
		
		setContentView((Integer) getApplication().getResources()
				.getIdentifier("fg_setting_layout", "layout",
						getApplication().getPackageName()));
		
		if (oldContext == null)	{
			GlobalData.resetApp(this);
		} else {
			// Every row and both header buttons are bound to this activity's onClick, which
			// dispatches on the view id.
			imgBack = (ImageView) findViewById((Integer) getApplication()
					.getResources().getIdentifier("imgBack", "id",
							getApplication().getPackageName()));
			llNofication = (LinearLayout) findViewById((Integer) getApplication()
					.getResources().getIdentifier("llNofication", "id",
							getApplication().getPackageName()));
			llHelp = (LinearLayout) findViewById((Integer) getApplication()
					.getResources().getIdentifier("llHelp", "id",
							getApplication().getPackageName()));
			llTerm = (LinearLayout) findViewById((Integer) getApplication()
					.getResources().getIdentifier("llTerm", "id",
							getApplication().getPackageName()));
			llTermBusiness = (LinearLayout) findViewById((Integer) getApplication()
					.getResources().getIdentifier("llTermBusiness", "id",
							getApplication().getPackageName()));
			llFAQ = (LinearLayout) findViewById((Integer) getApplication()
					.getResources().getIdentifier("llFAQ", "id",
							getApplication().getPackageName()));
			llFriengerNotification = (LinearLayout) findViewById((Integer) getApplication()
					.getResources().getIdentifier("llFriengerNotification", "id",
							getApplication().getPackageName()));
			imgBackToGame = (ImageView) findViewById(this.getResources().getIdentifier(
					"imgBackToGame", "id", getPackageName()));
			
			llNofication.setOnClickListener(this);
			llHelp.setOnClickListener(this);
			llTerm.setOnClickListener(this);
			llTermBusiness.setOnClickListener(this);
			llFAQ.setOnClickListener(this);
			llFriengerNotification.setOnClickListener(this);
			imgBack.setOnClickListener(this);
			imgBackToGame.setOnClickListener(this);
		}
	}

	@Override
	public void onResume() {
		// Finishing here while isQuit is set keeps closing every open activity.
		if (GlobalData.isQuit)
			finish();
		super.onResume();
	}

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GlobalData.isRunning = false;
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Starts a fresh instance of this screen with no transition, then finishes the current one so
	 * the new copy replaces it in place.
	 */
	public void resetScreen (){
		Intent myintent = new Intent(SettingActivity.this, SettingActivity.class);
		myintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		SettingActivity.this.startActivity(myintent);
		finish();
	}
}
