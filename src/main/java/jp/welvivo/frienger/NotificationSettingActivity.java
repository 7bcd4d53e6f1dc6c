/*
 * Loads the user's six notification preferences with a GetNotificationSetting request started in
 * onCreate and shows them on six switches. It then lets each switch change send an
 * UpdateNotificationSetting request. The int fields mirror the switches as 1 (on) or 0 (off). Each
 * update carries all six values, so the fetched values must be stored before any switch can send.
 * For that reason, listeners are attached in callbackAfterGetNotificationSetting only after the
 * values are applied, and never when the fetch returned null. The back icons close the screen, and
 * one of them also sets GlobalData.isQuit so that other screens close as they resume.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.switchwidget.Switch;
import com.google.analytics.tracking.android.EasyTracker;

import jp.welvivo.frienger.connect.GetNotificationSetting;
import jp.welvivo.frienger.connect.UpdateNotificationSetting;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for notification settings
 * 
 */
@SuppressLint("ShowToast")
public class NotificationSettingActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Looked up by resource name in onCreate; they stay null on the reset path.
	 */
	ImageView imgBackToGame;
	ImageView imgBack;
	Switch switchFriendFollow;
	Switch switchReply;
	Switch switchRetweet;
	Switch switchLike;
	
	/**
	 * These accessors return the current switch fields. The setters near the end replace them, and
	 * a later callback attaches its listeners to whichever switch is stored then.
	 */
	public Switch getSwitchFriendFollow() {
		return switchFriendFollow;
	}

	public Switch getSwitchReply() {
		return switchReply;
	}

	public Switch getSwitchRetweet() {
		return switchRetweet;
	}

	public Switch getSwitchLike() {
		return switchLike;
	}

	public Switch getSwitchInviteGroup() {
		return switchInviteGroup;
	}

	public Switch getSwitchUpdateGroup() {
		return switchUpdateGroup;
	}

	/**
	 * Still ordinary fields; they are declared after the getters but filled in onCreate like the
	 * others.
	 */
	Switch switchInviteGroup;
	Switch switchUpdateGroup;

	/**
	 * Each holds the value last fetched or set by its switch; they start at 0 until the fetch
	 * fills them in.
	 */
	int chooseFriendFollow;
	int chooseReply;
	int chooseRetweet;
	int chooseLike;
	int chooseInviteGroup;
	int chooseUpdateGroup;

	/*
	 * update notification setting on UI
	 */
	private void updateNotificationSetting(JSONObject result) {
		// With no result, the switches keep their layout defaults, and an error string found by
		// name is shown.
		if (result == null) {
			Toast.makeText(
					this,
					getResources().getIdentifier(
							"fg_get_notify_setting_error", "string",
							getPackageName()),
					1000).show();

		} else {
			// Keys are read in order, and a missing key or non-integer value throws at that point.
			// For example, if "likes" is absent, follow, reply and retweet are applied while like,
			// invite and update keep their old values. A value such as 2 shows the switch as off
			// but stays 2 in its field until that switch is toggled.
			try {
				
				
				// for notification for friend follow
				chooseFriendFollow = result.getInt("friend_follow");
				switchFriendFollow.setChecked((chooseFriendFollow == 1));

				// for notification for reply
				chooseReply = result.getInt("reply");
				switchReply.setChecked((chooseReply == 1));

				// for notification for retweet
				chooseRetweet = result.getInt("retweet");
				switchRetweet.setChecked((chooseRetweet == 1));

				// for notification for like
				chooseLike = result.getInt("likes");
				switchLike.setChecked((chooseLike == 1));

				// for notification for invite to group
				chooseInviteGroup = result.getInt("invitation_to_group");
				switchInviteGroup.setChecked((chooseInviteGroup == 1));

				// for notification for update thread in group
				chooseUpdateGroup = result.getInt("thread_update");
				switchUpdateGroup.setChecked((chooseUpdateGroup == 1));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * callback after get notification setting
	 * start switch for user could change setting
	 */
	public void callbackAfterGetNotificationSetting(JSONObject result) {

		// set value for setting
		updateNotificationSetting(result);

		// without fetched values the switches stay disabled for changes
		if (result == null) {
			return;
		}

		// start to switch for setting 
		switchFriendFollow
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					// Listeners are attached only after the switches show the fetched values, so
					// these setChecked calls send no update. They are not attached when the fetch
					// failed.
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							chooseFriendFollow = 1;
						} else {
							chooseFriendFollow = 0;
						}
						Log.printLog(2, "update follow");
						// The constructor order is follow, reply, retweet, like, invite, update
						// group. Turning follow off while the others are on sends 0, 1, 1, 1, 1,
						// 1.
						UpdateNotificationSetting update = new UpdateNotificationSetting(
								NotificationSettingActivity.this,
								chooseFriendFollow, chooseReply,
								chooseRetweet, chooseLike, chooseInviteGroup,
								chooseUpdateGroup);
						// One request is started for each toggle, so several quick toggles start
						// several requests.
						update.execute(new String[0]);
					}
				});

		// Same pattern as follow: only chooseReply changes, and the full set of six is sent.
		switchReply
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							chooseReply = 1;
						} else {
							chooseReply = 0;
						}
						Log.printLog(2, "update reply");
						UpdateNotificationSetting update = new UpdateNotificationSetting(
								NotificationSettingActivity.this,
								chooseFriendFollow, chooseReply,
								 chooseRetweet, chooseLike,
								chooseInviteGroup, chooseUpdateGroup);
						update.execute(new String[0]);
					}
				});
		// Updates chooseRetweet, then sends the full set of six with the retweet value changed.
		switchRetweet
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							chooseRetweet = 1;
						} else {
							chooseRetweet = 0;
						}
						Log.printLog(2, "update retweet");
						UpdateNotificationSetting update = new UpdateNotificationSetting(
								NotificationSettingActivity.this,
								chooseFriendFollow, chooseReply,
								chooseRetweet, chooseLike, chooseInviteGroup,
								chooseUpdateGroup);
						update.execute(new String[0]);
					}
				});
		// The like switch maps to the "likes" key read in updateNotificationSetting.
		switchLike
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							chooseLike = 1;
						} else {
							chooseLike = 0;
						}
						Log.printLog(2, "update like");
						UpdateNotificationSetting update = new UpdateNotificationSetting(
								NotificationSettingActivity.this,
								chooseFriendFollow, chooseReply,
								 chooseRetweet, chooseLike,
								chooseInviteGroup, chooseUpdateGroup);
						update.execute(new String[0]);
					}
				});
		// Maps to "invitation_to_group"; the other five values are sent unchanged.
		switchInviteGroup
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							chooseInviteGroup = 1;
						} else {
							chooseInviteGroup = 0;
						}
						Log.printLog(2, "update invite to group");
						UpdateNotificationSetting update = new UpdateNotificationSetting(
								NotificationSettingActivity.this,
								chooseFriendFollow, chooseReply,
								 chooseRetweet, chooseLike,
								chooseInviteGroup, chooseUpdateGroup);
						update.execute(new String[0]);
					}
				});
		// Maps to "thread_update"; this is the last switch to get a listener.
		switchUpdateGroup
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							chooseUpdateGroup = 1;
						} else {
							chooseUpdateGroup = 0;
						}
						Log.printLog(2, "update group");
						UpdateNotificationSetting update = new UpdateNotificationSetting(
								NotificationSettingActivity.this,
								chooseFriendFollow, chooseReply,
								 chooseRetweet, chooseLike,
								chooseInviteGroup, chooseUpdateGroup);
						update.execute(new String[0]);
					}
				});
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		// imgBack only closes this screen. imgBackToGame also sets isQuit, so screens that check
		// it on resume, as both shown activities do, finish one after another.
		if (id == getResources().getIdentifier("imgBack", "id",
				getPackageName())) {
			finish();
		} else if (id == getResources().getIdentifier("imgBackToGame", "id",
				getPackageName())) {
			GlobalData.isQuit = true;
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, which the order here keeps.
		super.onCreate(savedInstanceState);
		// set global data is running
		GlobalData.isRunning = true;
		// hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// check global data when application is lost
		Context applicationContext = GlobalData.application;
		// The old value is kept in applicationContext first, so a null there shows the shared
		// state was lost.
		GlobalData.application = this;
		// set layout
		setContentView(getResources().getIdentifier(
				"fg_notification_setting_layout", "layout", getPackageName()));

		// because we get data once at start app, we use only in app life cycle
		// check if GlobalData was reset, restart from initial screen
		if (applicationContext == null) {

			// On reset no views are found and no fetch starts, so the switches never receive
			// listeners.
			GlobalData.resetApp(this);
		} else {

			// init component
			imgBack = (ImageView) findViewById(getResources().getIdentifier(
					"imgBack", "id", getPackageName()));
			imgBackToGame = (ImageView) findViewById(getResources()
					.getIdentifier("imgBackToGame", "id", getPackageName()));
			switchFriendFollow = (Switch) findViewById(getResources()
					.getIdentifier("switchFriendFollow", "id",
							getPackageName()));
			switchReply = (Switch) findViewById(getResources().getIdentifier(
					"switchReply", "id", getPackageName()));
			switchRetweet = (Switch) findViewById(getResources()
					.getIdentifier("switchRetweet", "id", getPackageName()));
			switchLike = (Switch) findViewById(getResources().getIdentifier(
					"switchLike", "id", getPackageName()));
			switchInviteGroup = (Switch) findViewById(getResources()
					.getIdentifier("switchInviteGroup", "id", getPackageName()));
			switchUpdateGroup = (Switch) findViewById(getResources()
					.getIdentifier("switchUpdateGroup", "id", getPackageName()));
			imgBackToGame.setOnClickListener(this);
			imgBack.setOnClickListener(this);
			// The fetch starts only after every switch is found, because applying the result
			// writes to all six.
			GetNotificationSetting getSetting = new GetNotificationSetting(this);
			getSetting.execute(new String[0]);
		}
	}

	@Override
	public void onResume() {
		// processing for quit app
		if (GlobalData.isQuit) {
			// finish() comes before super.onResume, so a pending quit closes this screen as soon
			// as it returns to the front.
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
		// isRunning is cleared on each stop and set again by the next screen's onCreate.
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Replacing a switch after the fetch callback has run leaves the new switch without a
	 * listener.
	 */
	public void setSwitchFriendFollow(Switch switchFriendFollow) {
		this.switchFriendFollow = switchFriendFollow;
	}

	public void setSwitchInviteGroup(Switch switchInviteGroup) {
		this.switchInviteGroup = switchInviteGroup;
	}

	public void setSwitchLike(Switch switchLike) {
		this.switchLike = switchLike;
	}

	public void setSwitchReply(Switch switchReply) {
		this.switchReply = switchReply;
	}

	public void setSwitchRetweet(Switch switchRetweet) {
		this.switchRetweet = switchRetweet;
	}

	public void setSwitchUpdateGroup(Switch switchUpdateGroup) {
		this.switchUpdateGroup = switchUpdateGroup;
	}

}
