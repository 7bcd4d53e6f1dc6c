/*
 * Lets the user switch the app between Japanese and English. onCreate binds the views and checks
 * the language saved under the "language" preference. A tap on either row updates the check marks
 * and typefaces at once and starts an UpdateLanguageSetting task with "ja" or "en".
 * callbackAfterGetUpdateSetting takes a language code, saves it, switches the locale and restarts
 * this screen, or shows an error toast when given null.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

import jp.welvivo.frienger.connect.UpdateLanguageSetting;

@SuppressLint("ShowToast")
public class LanguageSettingActivity extends Activity implements View.OnClickListener 
{

	/**
	 * These views are looked up by resource name in onCreate and stay null when onCreate takes the
	 * resetApp branch.
	 */
	ImageView imgBack, imgJpnCheck, imgEngCheck;
	LinearLayout llJapanese, llEnglish;
	TextView txtEnglish, txtJapanese;
	
	public void callbackAfterGetUpdateSetting(String language)
	{
		// A null code applies no language: an error message looked up by name is shown, and the
		// preference and locale are left unchanged.
		if(language == null)
		{
			Toast.makeText(this, getApplication().getResources().
					getIdentifier("fg_get_notify_setting_error", "string", getApplication().getPackageName()), 1000).show();
			return;
		}
		
		SharedPreferences preferences = getSharedPreferences(GlobalData.SETTING_LANGUAGE, Context.MODE_PRIVATE);
		// It is stored under the same preference file and key that onCreate reads, so the
		// restarted screen marks the chosen language.
		preferences.edit().putString("language", language).commit();
		
		// Changing both the default locale and the base context's resource configuration makes
		// resources loaded afterwards resolve in the new language, including the restarted
		// screen's layout.
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
       
        // restart the screen so it shows the new language
        Intent intent = new Intent(this, LanguageSettingActivity.class);
		// The new instance inflates its layout under the updated configuration, and finish removes
		// the old one so that back does not return to it.
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onBackPressed(){
		finish();
	}
	
	@Override	
	public void onClick(View v) 
	{
		int viewId = v.getId();
		
		// IDs are resolved by name on every click. The two check images are also registered as
		// listeners in onCreate, but no branch matches their IDs, so tapping them does nothing.
		if(viewId == getApplication().getResources().getIdentifier("imgBack", "id", getApplication().getPackageName()))
		{
			finish();
		}
		else if(viewId == getApplication().getResources().getIdentifier("llJapanese", "id", getApplication().getPackageName()))
		{
			// The check marks and bold text change before the task runs, so the screen shows the
			// choice whatever the task's outcome.
			imgJpnCheck.setVisibility(View.VISIBLE);
			imgEngCheck.setVisibility(View.INVISIBLE);
			
			txtJapanese.setTypeface(null, Typeface.BOLD);
			txtEnglish.setTypeface(Typeface.DEFAULT);
			
			UpdateLanguageSetting updateSetting = new UpdateLanguageSetting(this,"ja");
			updateSetting.execute();
		}
		else if(viewId == getApplication().getResources().getIdentifier("llEnglish", "id", getApplication().getPackageName()))
		{
			imgJpnCheck.setVisibility(View.INVISIBLE);
			imgEngCheck.setVisibility(View.VISIBLE);
			
			txtJapanese.setTypeface(Typeface.DEFAULT);
			txtEnglish.setTypeface(null, Typeface.BOLD);
			
			UpdateLanguageSetting updateSetting = new UpdateLanguageSetting(this,"en");
			updateSetting.execute();
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

		}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The platform requires this call to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The previous value marks a cold start: when GlobalData.application was null, resetApp is
		// called instead of building this screen.
		Context tempContext = GlobalData.application;
		GlobalData.application = this;
		
		setContentView(getApplication().getResources().getIdentifier("fg_language_setting_layout", 
													  			     "layout", 
													   				 getApplication().getPackageName()));
		if(tempContext == null)
		{
			GlobalData.resetApp(this);
		}
		else
		{
			imgBack = (ImageView) findViewById(getApplication().getResources().getIdentifier("imgBack", "id", getApplication().getPackageName()));
			llJapanese = (LinearLayout) findViewById(getApplication().getResources().getIdentifier("llJapanese", "id", getApplication().getPackageName()));
			imgJpnCheck = (ImageView) findViewById(getApplication().getResources().getIdentifier("imgJpnCheck", "id", getApplication().getPackageName()));
			llEnglish = (LinearLayout) findViewById(getApplication().getResources().getIdentifier("llEnglish", "id", getApplication().getPackageName()));
			imgEngCheck = (ImageView) findViewById(getApplication().getResources().getIdentifier("imgEngCheck", "id", getApplication().getPackageName()));
			txtEnglish = (TextView) findViewById(getApplication().getResources().getIdentifier("txtEnglish", "id", getApplication().getPackageName()));
			txtJapanese = (TextView) findViewById(getApplication().getResources().getIdentifier("txtJapanese", "id", getApplication().getPackageName()));
			
			imgBack.setOnClickListener(this);
			llJapanese.setOnClickListener(this);
			imgJpnCheck.setOnClickListener(this);
			llEnglish.setOnClickListener(this);
			imgEngCheck.setOnClickListener(this);
			
			SharedPreferences preferences = getSharedPreferences(GlobalData.SETTING_LANGUAGE, Context.MODE_PRIVATE);
			String language = preferences.getString("language", "");
			// Only "en" selects English, and the empty default or any other code marks Japanese.
			// Only the check marks are set here, not the bold typefaces.
			if(language.equals("en")) 
			{
				imgEngCheck.setVisibility(View.VISIBLE);
				imgJpnCheck.setVisibility(View.INVISIBLE);
			}
			else
			{
				imgEngCheck.setVisibility(View.INVISIBLE);
				imgJpnCheck.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() 
	{
		// isQuit is set by ListJoinedThreadActivity's back-to-game button, and it makes this
		// screen close as soon as it comes back to the foreground.
		if(GlobalData.isQuit == true)
			finish();
		
		super.onResume();
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // Screen start is reported to Google Analytics here, paired with the stop report in
        // onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
