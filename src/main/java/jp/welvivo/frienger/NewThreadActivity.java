/*
 * Lets the user enter a thread name and a description, choose a category on SelectCategoryActivity
 * (request code 0), and then create the thread with a NewThread request that receives this
 * activity. callbackAfterNewThread handles the server outcome, copying returned threads into
 * GlobalData. The fields categoryId and categoryName are filled from the picker result. The flags
 * editedThreadName and editedThreadDes are kept by text watchers and decide whether the create
 * button shows its active or inactive drawable. Every exit sets result code 2 with a boolean
 * "newThreadCreated" extra. When GlobalData.application is null at creation, the app is reset and
 * no views are wired.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import jp.welvivo.frienger.connect.NewThread;

/**
 * Screen for creating a new thread
 * 
 */
@SuppressLint("ShowToast")
public class NewThreadActivity extends Activity implements View.OnClickListener {

	/**
	 * View references are looked up by resource name in onCreate; on the reset path they are never
	 * assigned and stay null.
	 */
	LinearLayout llSelectCategory;
	Button btnCreate;
	EditText edtThreadName;
	EditText edtDescription;
	TextView txtCategory;
	ImageView imgClose;
	TextView txtCategoryChoosed;
	// variables
	String categoryId = "";
	/**
	 * An empty categoryId means no category has been chosen, and onClick refuses to create until
	 * it is set; the text watchers check categoryName instead.
	 */
	String categoryName = "";
	/**
	 * Sent back under "newThreadCreated" on every exit; it becomes true only on a successful
	 * create.
	 */
	private boolean newThreadCreated;
	/**
	 * Each flag is true while its field holds non-whitespace text, so "  " counts as not edited.
	 */
	private boolean editedThreadName;
	private boolean editedThreadDes;
	
	/*
	callback after connect to server
	 */
	public void callbackAfterNewThread(boolean isSuccess,
			ArrayList<jp.welvivo.frienger.baseclass.Thread> result, String announceCode) {

		// if thread created successfully
		if (isSuccess) {
			// Set before the toast so the result Intent built below carries true unless the result
			// list turns out empty.
			newThreadCreated = true;

			Toast.makeText(
					this,
					getApplication().getResources().getIdentifier(
							"fg_create_thread_success", "string",
							getApplication().getPackageName()),
					1000).show();

			Intent resultIntent = new Intent();
			// A non-empty result is read as two entries: index 0 goes to GlobalData.myThread and
			// index 1 to GlobalData.newThread, so a success result needs at least two elements.
			if (result.size() > 0) {
				GlobalData.myThread = result.get(0);
				GlobalData.newThread = result.get(1);
				resultIntent.putExtra("newThreadCreated", newThreadCreated);
			} else {
				// An empty list on success still closes the screen, but it reports false so the
				// caller is told no thread came back.
				newThreadCreated = false;
				resultIntent.putExtra("newThreadCreated", newThreadCreated);
			}

			// back to previous screen
			setResult(2, resultIntent);
			// The caller receives result code 2 whether or not the list had entries.
			finish();

		} else {
			// if thread created wrong
			newThreadCreated = false;
			// show message for thread
			if (!"".equals(announceCode)) {
				// A non-empty announceCode is shown as the message text itself; an empty one falls
				// back to a string resource looked up by name.
				Toast.makeText(this, announceCode, 1000).show();
			} else {
				// show common error
				Toast.makeText(
						this,
						getApplication().getResources().getIdentifier(
								"fg_update_tutorial_status_fail", "string",
								getApplication().getPackageName()),
						1000).show();
			}
		}
	}

	/**
	 * result when user select category
	 */

	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			final Intent data) {
		// processing for quit app
		if (GlobalData.isQuit) {
			// finish() only schedules closing, so the category handling below still runs after it.
			this.finish();
		}
		// Code 0 is the category picker started from onClick; if the picker returns no Intent,
		// data is null and the exception is caught and printed, so the previous category stays.
		if (requestCode == 0) {
			// if select one category
			try {
				categoryId = data.getStringExtra("categoryId");
				categoryName = data.getStringExtra("categoryName");
				txtCategoryChoosed.setText(categoryName);
				// Picking a category activates the button only when both text fields already hold
				// text; otherwise the button keeps its current drawable.
				if(editedThreadDes && editedThreadName){
					btnCreate.setBackgroundResource(getResources()
							.getIdentifier("fg_button_create_style", "drawable",
									this.getPackageName()));
					}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void onBackPressed() {
		// Going back sends the same result as the close icon, so the caller sees the current flag
		// either way.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("newThreadCreated", newThreadCreated);

		// back to previous screen
		setResult(2, resultIntent);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Ids are compared with resource ids resolved by name on each click rather than with
		// generated constants.
		int id = v.getId();

		// click close on upper menu
		if (id == getApplication().getResources().getIdentifier("imgClose",
				"id", getApplication().getPackageName())) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("newThreadCreated", newThreadCreated);

			// back to previous screen
			setResult(2, resultIntent);
			finish();

		} else if (id == getApplication().getResources().getIdentifier(
				"btnNewThread", "id", getApplication().getPackageName())) {
			// click button create thread
			// call to server
			// for new thread
			if (!edtThreadName.getText().toString().equals("")
					&& !edtDescription.getText().toString().equals("")
					&& !categoryId.equals("")) {
				// All three checks use the untrimmed text, so a whitespace-only name passes here
				// even though the watchers show the button as inactive; the fourth argument "1" is
				// passed as written.
				NewThread newThread = new NewThread(this, edtThreadName
						.getText().toString(), edtDescription.getText()
						.toString(), "1",
						categoryId);
				newThread.execute(new String[0]);
			} else {
				Toast.makeText(
						this,
						getApplication().getResources().getIdentifier(
								"fg_create_thread_error", "string",
								getApplication().getPackageName()),
						1000).show();
			}

		} else if (id == getApplication().getResources().getIdentifier(
				"llCategoryChoose", "id", getApplication().getPackageName())) {
			// click select category
			// go to category choose screen
			// start category screen
			Intent intent = new Intent(this, SelectCategoryActivity.class);
			// Request code 0 is what onActivityResult matches to read the chosen category.
			startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The previous value is captured before this activity overwrites it; null means the shared
		// state was lost since the app started.
		Context applicationContext = GlobalData.application;
		// set global data is running
		GlobalData.isRunning = true;
		GlobalData.application = this;
		setContentView(getApplication().getResources().getIdentifier(
				"fg_new_thread_layout", "layout",
				getApplication().getPackageName()));

		// because we get data once at start app, we use only in app life cycle
		// check if GlobalData was reset, restart from initial screen
		if (applicationContext == null) {

			// On this path no views are found and no listeners are attached.
			GlobalData.resetApp(this);
		} else {

			// init component
			imgClose = (ImageView) findViewById(getApplication()
					.getResources().getIdentifier("imgClose", "id",
							getApplication().getPackageName()));
			btnCreate = (Button) findViewById(getApplication()
					.getResources().getIdentifier("btnNewThread", "id",
							getApplication().getPackageName()));
			edtThreadName = (EditText) findViewById(getApplication()
					.getResources().getIdentifier("edtThreadName", "id",
							getApplication().getPackageName()));
			edtDescription = (EditText) findViewById(getApplication()
					.getResources().getIdentifier("edtThreadDescription", "id",
							getApplication().getPackageName()));
			llSelectCategory = (LinearLayout) findViewById(getApplication()
					.getResources().getIdentifier("llCategoryChoose", "id",
							getApplication().getPackageName()));
			txtCategory = (TextView) findViewById(getApplication()
					.getResources().getIdentifier("txtCategory", "id",
							getApplication().getPackageName()));
			txtCategoryChoosed= (TextView) findViewById(getApplication()
					.getResources().getIdentifier("txtCategoryChoosed", "id",
							getApplication().getPackageName()));

			// register some event in screen
			imgClose.setOnClickListener(this);
			llSelectCategory.setOnClickListener(this);
			btnCreate.setOnClickListener(this);
			// check create button
			edtThreadName.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// check button create
					if (s.toString().trim().equals("")) {

						// if thread name is empty
						btnCreate.setBackgroundResource(getResources().getIdentifier("fg_upper_menu_create_button_inactive", "drawable",
										getPackageName()));
						// Clearing the name always shows the inactive drawable, whatever the other
						// field holds.
						editedThreadName = false;
					} else {
						editedThreadName = true;
						
						// For example, typing "a" into the name while the description is empty
						// leaves the button inactive; it turns active only when the last of the
						// three inputs is filled.
						if (!categoryName.trim().equals("") && editedThreadDes) {
							btnCreate.setBackgroundResource(getResources()
									.getIdentifier(
											"fg_button_create_style",
											"drawable",
											getPackageName()));
						}
					
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			edtDescription.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					// check button create
					if (s.toString().trim().equals("")) {
						// Mirrors the name watcher: a blank description deactivates the button,
						// and filling it activates the button only when a name and a category are
						// present.
						editedThreadDes = false;
						// if description is empty
						btnCreate.setBackgroundResource(getResources().getIdentifier("fg_upper_menu_create_button_inactive", "drawable",
								getPackageName()));

					} else {
						editedThreadDes = true;
						if (!categoryName.trim().equals("") && editedThreadName) {
							btnCreate.setBackgroundResource(getResources()
									.getIdentifier(
											"fg_button_create_style",
											"drawable",
											getPackageName()));
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
	}

	@Override
	public void onResume() {
		// processing for quit app
		if (GlobalData.isQuit) {
			// Called before super.onResume, so the screen still resumes briefly and then closes
			// when another screen has requested quitting.
			this.finish();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Google analytics collecting data
		EasyTracker.getInstance(this).activityStart(this);

	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		// set global data is not running
		GlobalData.isRunning = false;
		// Cleared on every stop; the next screen's onCreate sets it true again.
		EasyTracker.getInstance(this).activityStop(this);
	}

}
