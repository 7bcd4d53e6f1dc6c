/*
 * Shows one discussion group's details (icon, cover, name, description, member and post counts,
 * creation time) and lets the user leave, delete or report it, open member lists, invite friends,
 * edit the group or quit. onCreate loads the group's state from the launching intent or from saved
 * instance state, then initializeGUI binds the views and fills them. Server requests go through
 * DetailThreadAction or LikeOrDislike, and the callback methods update local flags and counters.
 * The back key, the back icon and a successful leave all pack those values into a RESULT_CANCELED
 * intent for the caller. GlobalData supplies the URL parts and auth value, and its isQuit flag
 * makes this screen finish on resume or on a returned result.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;

import jp.welvivo.frienger.baseclass.Notification;
import jp.welvivo.frienger.connect.DetailThreadAction;
import jp.welvivo.frienger.connect.LikeOrDislike;
import jp.welvivo.frienger.utils.Log;

/**
 * Every layout, view id, string and drawable is resolved by name through getIdentifier against the
 * application package instead of by generated constants. A renamed resource therefore fails at run
 * time, when getIdentifier returns 0, and not at compile time.
 */
@SuppressLint("ShowToast")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ThreadDetailActivity extends Activity implements View.OnClickListener{
	/**
	 * Group action rows; llReportGroup always gets a click listener, while the leave and delete
	 * rows get one only when initializeGUI makes them visible.
	 */
	private LinearLayout llLeaveGroup, llReportGroup, llDeleteGroup, llTotalMember;
	private ImageView imgHome, imgBack, imgThreadSetting, imgThreadIcon, imgThreadCover;
	ImageView imgLeavePlugin, imgInviteFriend;
	private TextView txtThreadTitle, txtThreadDescription, txtTotalMember, txtTotalPost,
						txtTimeCreated, txtThreadDetailTitle;
	/**
	 * Group data taken from intent extras or saved state; thread_avatar and thread_bg are image
	 * URIs handed to ImageLoader, and thread_authorId is compared with GlobalData.USER_ID to
	 * decide whether the delete row is offered.
	 */
	private String thread_id, thread_name, thread_des, thread_avatar, thread_bg, thread_createdTime, thread_authorId;
	/**
	 * Like and dislike counts are not displayed on this screen; the callbacks adjust them and the
	 * exit paths send them back in the result intent, while the member and post counts are shown
	 * as text.
	 */
	private int numberOfLikeThread, numberOfDislikeThread, numberOfTotalMember, numberOfTotalPost;
	
	/**
	 * isJoined selects which of the leave and delete rows appears; all three flags are returned to
	 * the caller on exit.
	 */
	private boolean isJoined = false, isLiked=false, isDisliked=false;

	// Show Dialog
	private void showDialogDelete(){
		AlertDialog.Builder builder;
		// Uses the Holo Light builder theme on API 11 and later, and the default dialog theme on
		// older devices.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(getResources().getString(
				getApplication().getResources().getIdentifier("fg_delete_thread_title", "string", getApplication().getPackageName())));
		builder.setMessage(getResources().getString(
				getApplication().getResources().getIdentifier("fg_delete_thread_note", "string", getApplication().getPackageName())));
		builder.setPositiveButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnDelete", "string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With thread_id "42" this yields
						// BASE_URL/api/v1/apps/APP_ID/user/USER_ID/group/42/delete/?h= followed by
						// the auth value.
						String url = GlobalData.BASE_URL
								+ "/api/v1/apps/" + GlobalData.APP_ID
								+ "/user/" + GlobalData.USER_ID
								+ "/group/" + thread_id
								+ "/delete/"
								+ "?" + "h=" + GlobalData.getAuthentication();
						// DELETE_THREAD tells DetailThreadAction which request to make; the dialog
						// closes at once and does not wait for the request to finish.
						new DetailThreadAction(ThreadDetailActivity.this, url, DetailThreadAction.DELETE_THREAD).execute();
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnCancel", "string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		Dialog dialog = builder.create();
		// Alpha 50 of 255 is about 20% opaque white, so the dialog window's background is mostly
		// see-through.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(50, 255, 255, 255)));
		dialog.show();
	}
	/**
	 * Same flow as the delete dialog, but it themes the builder through a ContextThemeWrapper and
	 * calls the /exit/ endpoint with LEAVE_THREAD.
	 */
	private void showDialogLeave(){
		AlertDialog.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light));
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(getResources().getString(
				getApplication().getResources().getIdentifier("fg_leave_group_title", "string", getApplication().getPackageName())));
		builder.setMessage(getResources().getString(
				getApplication().getResources().getIdentifier("fg_leave_group_note", "string", getApplication().getPackageName())));
		builder.setPositiveButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnLeave", "string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url = GlobalData.BASE_URL
								+ "/api/v1/apps/" + GlobalData.APP_ID
								+ "/user/" + GlobalData.USER_ID
								+ "/group/" + thread_id
								+ "/exit/"
								+ "?" + "h=" + GlobalData.getAuthentication();
						new DetailThreadAction(ThreadDetailActivity.this, url, DetailThreadAction.LEAVE_THREAD).execute();
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnCancel", "string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		Dialog dialog = builder.create();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(50, 255, 255, 255)));
		dialog.show();
	}
	/**
	 * Report confirmation has a title but no message, and its URL places the group id after
	 * /report/thread/ rather than under /group/.
	 */
	private void showDialogReport(){
		AlertDialog.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(getResources().getString(
				getApplication().getResources().getIdentifier("fg_report_thread", "string", getApplication().getPackageName())));
		builder.setPositiveButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnOK", "string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With thread_id "42" this yields
						// BASE_URL/api/v1/apps/APP_ID/user/USER_ID/report/thread/42/?h= followed
						// by the auth value.
						String url = GlobalData.BASE_URL
								+ "/api/v1/apps/" + GlobalData.APP_ID
								+ "/user/" + GlobalData.USER_ID
								+ "/report/thread/" + thread_id
								+ "/"
								+ "?" + "h=" + GlobalData.getAuthentication();
						new DetailThreadAction(ThreadDetailActivity.this, url, DetailThreadAction.REPORT_THREAD).execute();
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnCancel", "string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		Dialog dialog = builder.create();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(50, 255, 255, 255)));
		dialog.show();
	}
	
	// CALLBACK
	// status 1: liked, 0: like removed
	public void callbackAfterLikeThread(int status) {
		switch (status){
		case 0:
			if(numberOfLikeThread>0)
				numberOfLikeThread--;
			isLiked = false;
			break;
		case 1:
			numberOfLikeThread++;
			isLiked = true;
			break;
		default:
			break;
		}
	}

	// status 1: disliked, 0: dislike removed
	public void callbackAfterDislikeThread(int status) {
		switch (status){
		case 0:
			if(numberOfDislikeThread>0)
				numberOfDislikeThread--;
			isDisliked = false;
			break;
		case 1:
			numberOfDislikeThread++;
			isDisliked = true;
			break;
		default:
			break;
		}
	}

	/**
	 * The toast text is passed as a string resource id. The failure branch goes through
	 * runOnUiThread, which runs the toast at once on the UI thread and otherwise posts it there.
	 */
	public void callbackReportThread(boolean isReportThreadSuccess) {
		if(isReportThreadSuccess){
			Toast.makeText(
					this,
					getApplication().getResources().getIdentifier(
							"fg_report_thread_success", "string", getApplication().getPackageName()),
					1000).show();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(
							ThreadDetailActivity.this,
							getApplication().getResources().getIdentifier(
									"fg_report_thread_error", "string", getApplication().getPackageName()),
							1000).show();
				}
			});

		}
	}

	/**
	 * On success, FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity in this task to the
	 * front and removes the activities above it, then this screen finishes without setting a
	 * result. On failure it only shows an error toast.
	 */
	public void callbackDeleteThread(boolean isDeleteThreadSuccess) {
		
		if(isDeleteThreadSuccess){
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			this.finish();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(
							ThreadDetailActivity.this,
							getApplication().getResources().getIdentifier(
									"fg_delete_thread_error", "string", getApplication().getPackageName()),
							1000).show();
				}
			});

		}
	}

	/**
	 * A successful leave clears isJoined and lowers the member count by one before returning the
	 * same extras as the back paths, so the caller can update its copy of the group.
	 */
	public void callbackLeaveThread(boolean isLeaveThreadSuccess) {
		if(isLeaveThreadSuccess){
			isJoined =false;
			numberOfTotalMember--;
			Toast.makeText(
					this,
					getApplication().getResources().getIdentifier(
							"fg_leave_thread_success", "string", getApplication().getPackageName()),
					1000).show();
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("thread_name", thread_name);
			returnIntent.putExtra("thread_des", thread_des);
			returnIntent.putExtra("thread_avatar", thread_avatar);
			returnIntent.putExtra("thread_bg", thread_bg);
			
			returnIntent.putExtra("isJoined", isJoined);
			returnIntent.putExtra("thread_isLiked", isLiked);
			returnIntent.putExtra("thread_isDisliked", isDisliked);
			returnIntent.putExtra("thread_totalLike", numberOfLikeThread);
			returnIntent.putExtra("thread_totalDislike", numberOfDislikeThread);
			returnIntent.putExtra("thread_totalMember", numberOfTotalMember);
			
			// The result code is RESULT_CANCELED even after a successful leave, so the caller has
			// to read the extras whatever the code.
			setResult(Activity.RESULT_CANCELED, returnIntent);
			finish();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(
							ThreadDetailActivity.this,
							getApplication().getResources().getIdentifier(
									"fg_leave_thread_error", "string", getApplication().getPackageName()),
							1000).show();
				}
			});

		}
		
	}

	public void callbackAfterGetNotificationList(ArrayList<Notification> listNotification) {
	}

	public void callbackAfterGetNotificationNumber(int totalNotification) {
	}
	/**
	* @Description: hien thi tung phan tu GUI va su kien click
	 */
	public void initializeGUI() {
		imgThreadIcon = (ImageView) findViewById(getApplication().getResources().getIdentifier(
				"imgThreadIcon", "id", getApplication().getPackageName()));
		txtThreadTitle = (TextView) findViewById(getApplication().getResources().getIdentifier(
				"txtThreadTitle", "id", getApplication().getPackageName()));
		txtTotalMember = (TextView) findViewById(getApplication().getResources().getIdentifier(
				"txtTotalMember", "id", getApplication().getPackageName()));
		txtTotalPost = (TextView) findViewById(getApplication().getResources().getIdentifier(
				"txtTotalPost", "id", getApplication().getPackageName()));
		txtThreadDescription = (TextView) findViewById(getApplication().getResources().getIdentifier(
				"txtThreadDescription", "id", getApplication().getPackageName()));
		llReportGroup = (LinearLayout) findViewById(getApplication().getResources().getIdentifier(
				"llReportGroup", "id", getApplication().getPackageName()));
		llLeaveGroup = (LinearLayout) findViewById(getApplication().getResources().getIdentifier(
				"llLeaveGroup", "id", getApplication().getPackageName()));
		llDeleteGroup = (LinearLayout) findViewById(getApplication().getResources().getIdentifier(
				"llDeleteGroup", "id", getApplication().getPackageName()));
		imgBack = (ImageView) findViewById(getApplication().getResources().getIdentifier(
				"imgBack", "id", getApplication().getPackageName()));
		txtThreadDetailTitle = (TextView) findViewById(getApplication().getResources().getIdentifier(
				"txtThreadDetailTitle", "id", getApplication().getPackageName()));
		imgThreadSetting = (ImageView) findViewById(getApplication().getResources().getIdentifier(
				"imgThreadSetting", "id", getApplication().getPackageName()));
		txtTimeCreated = (TextView) findViewById(getApplication().getResources().getIdentifier(
				"txtTimeCreated", "id", getApplication().getPackageName()));
		imgThreadCover = (ImageView) findViewById(getApplication().getResources().getIdentifier(
				"imgThreadCover", "id", getApplication().getPackageName()));
		
		
		imgHome = (ImageView) findViewById(getResources().getIdentifier(
				"imgHome", "id", getPackageName()));
		llTotalMember = (LinearLayout) findViewById(getResources().getIdentifier(
				"llTotalMember", "id", getPackageName()));
		imgLeavePlugin = (ImageView) findViewById(getResources().getIdentifier(
				"imgLeavePlugin", "id", getPackageName()));
		imgInviteFriend = (ImageView) findViewById(getResources().getIdentifier(
				"imgInviteFriend", "id", getPackageName()));
		
		// LOAD Image Thread Icon
		DisplayImageOptions options = new DisplayImageOptions.Builder()
														.cacheOnDisk(true)
														.bitmapConfig(Bitmap.Config.RGB_565)
														.imageScaleType(ImageScaleType.EXACTLY)
														.showImageOnFail(getResources().getIdentifier(
																"fg_default_thread_icon_l", "drawable", getPackageName()))
										        		.showImageForEmptyUri(getResources().getIdentifier(
																"fg_default_thread_icon_l", "drawable", getPackageName()))
														.displayer(new RoundedBitmapDisplayer(10))
														.build();
		ImageLoader.getInstance().displayImage(thread_avatar, imgThreadIcon, options);
		// LOAD Image Thread Cover
		options = new DisplayImageOptions.Builder()
										.cacheOnDisk(true)
										.bitmapConfig(Bitmap.Config.RGB_565)
										.imageScaleType(ImageScaleType.EXACTLY)
										.showImageOnFail(
											getResources().getIdentifier(
													"fg_default_bg_picture", "drawable", getPackageName()))
						        		.showImageForEmptyUri(
						        				getResources().getIdentifier(
														"fg_default_bg_picture", "drawable", getPackageName()))
										.build();
		ImageLoader.getInstance().displayImage(thread_bg, imgThreadCover, options);

		
		txtTotalMember.setText(String.valueOf(numberOfTotalMember));
		txtTotalPost.setText(String.valueOf(numberOfTotalPost));
		// The header title is cut to 12 characters plus an ellipsis; "Weekend hikers club" (19
		// characters) becomes "Weekend hike...", while the full name still goes to txtThreadTitle.
		if(thread_name.length() <= 12)
			txtThreadDetailTitle.setText(thread_name);
		else
			txtThreadDetailTitle.setText(thread_name.substring(0, 12)+"...");
		txtThreadTitle.setText(thread_name);
		txtThreadDescription.setText(thread_des);
		txtTimeCreated.setText(thread_createdTime);
		
		// SET EventClick Listener
		imgBack.setOnClickListener(this);
		imgThreadSetting.setOnClickListener(this);
		llTotalMember.setOnClickListener(this);
		imgHome.setOnClickListener(this);
		llReportGroup.setOnClickListener(this);
		imgLeavePlugin.setOnClickListener(this);
		imgInviteFriend.setOnClickListener(this);
		
		
		// A user who has not joined sees no leave row, and the delete row keeps whatever
		// visibility the layout gives it. A joined author gets the delete row, and any other
		// joined member gets the leave row.
		if (!isJoined) {
			llLeaveGroup.setVisibility(View.INVISIBLE);
		} else {
			if (thread_authorId.equals(GlobalData.USER_ID)) {
				llLeaveGroup.setVisibility(View.INVISIBLE);
				llDeleteGroup.setVisibility(View.VISIBLE);
				llDeleteGroup.setOnClickListener(this);
			} else {
				llDeleteGroup.setVisibility(View.INVISIBLE);
				llLeaveGroup.setVisibility(View.VISIBLE);
				llLeaveGroup.setOnClickListener(this);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(GlobalData.isQuit) finish(); // ket thuc man hinh nay neu quit
		switch (requestCode) {
		case 0:
			// If data is null, the first getStringExtra call throws, the catch logs the stack
			// trace, and the previous name, description and images stay in place.
			try {
				thread_name = data.getStringExtra("thread_name");
				thread_des = data.getStringExtra("thread_des");
				thread_bg = data.getStringExtra("thread_bg");
				thread_avatar = data.getStringExtra("thread_avatar");
				
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnFail(
						getResources().getIdentifier(
								"fg_default_thread_icon_l", "drawable", getPackageName()))
        		.showImageForEmptyUri(
        				getResources().getIdentifier(
								"fg_default_thread_icon_l", "drawable", getPackageName()))
				.displayer(new RoundedBitmapDisplayer(10))
				.build();
				
				DisplayImageOptions optionsBg = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnFail(
						getResources().getIdentifier(
								"fg_default_bg_picture", "drawable", getPackageName()))
        		.showImageForEmptyUri(
        				getResources().getIdentifier(
								"fg_default_bg_picture", "drawable", getPackageName()))
				.build();
				ImageLoader.getInstance().displayImage(thread_avatar, imgThreadIcon, options);
				ImageLoader.getInstance().displayImage(thread_bg, imgThreadCover, optionsBg);
				
				// Unlike initializeGUI, the edited name is set in the header without the
				// 12-character cut.
				txtThreadDetailTitle.setText(thread_name);
				txtThreadTitle.setText(thread_name);
				txtThreadDescription.setText(thread_des);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
		}
		
	}

	/**
	 * Title and message are passed as string resource ids, and the dialog keeps its default window
	 * background, unlike the other three dialogs.
	 */
	public void showDialogError(){
		AlertDialog.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light));
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(getApplication().getResources().getIdentifier(
				"fg_txtError", "string", getApplication().getPackageName()));
		builder.setMessage(getApplication().getResources().getIdentifier(
				"fg_dont_join_error", "string", getApplication().getPackageName()));
		builder.setPositiveButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnOK", "string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("thread_name", thread_name);
		returnIntent.putExtra("thread_des", thread_des);
		returnIntent.putExtra("thread_avatar", thread_avatar);
		returnIntent.putExtra("thread_bg", thread_bg);
		
		returnIntent.putExtra("isJoined", isJoined);
		returnIntent.putExtra("thread_isLiked", isLiked);
		returnIntent.putExtra("thread_isDisliked", isDisliked);
		returnIntent.putExtra("thread_totalLike", numberOfLikeThread);
		returnIntent.putExtra("thread_totalDislike", numberOfDislikeThread);
		returnIntent.putExtra("thread_totalMember", numberOfTotalMember);
		
		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == getApplication().getResources().getIdentifier("imgBack", "id", getApplication().getPackageName())) {
			Intent returnIntent = new Intent();
			
			returnIntent.putExtra("thread_name", thread_name);
			returnIntent.putExtra("thread_des", thread_des);
			returnIntent.putExtra("thread_avatar", thread_avatar);
			returnIntent.putExtra("thread_bg", thread_bg);
			
			returnIntent.putExtra("isJoined", isJoined);
			returnIntent.putExtra("thread_isLiked", isLiked);
			returnIntent.putExtra("thread_isDisliked", isDisliked);
			returnIntent.putExtra("thread_totalLike", numberOfLikeThread);
			returnIntent.putExtra("thread_totalDislike", numberOfDislikeThread);
			returnIntent.putExtra("thread_totalMember", numberOfTotalMember);
			
			setResult(Activity.RESULT_CANCELED, returnIntent);
			finish();
		}
		else if (id == getResources().getIdentifier("imgHome", "id", getPackageName())) {
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		else if (id == getApplication().getResources().getIdentifier(
				"imgThreadSetting", "id", getApplication().getPackageName())) {
			// Request code 0 ties this launch to the only case handled in onActivityResult, which
			// applies the edited name, description and images.
			Intent intent = new Intent(this, ThreadEditActivity.class);
			intent.putExtra("thread_id", thread_id);
			intent.putExtra("thread_name", thread_name);
			intent.putExtra("thread_des", thread_des);
			intent.putExtra("thread_avatar", thread_avatar);
			intent.putExtra("thread_bg", thread_bg);
			intent.putExtra("thead_authorId", thread_authorId);
			startActivityForResult(intent, 0);

		} else if (id == getApplication().getResources().getIdentifier("txtLikeThreadNumber", "id", getApplication().getPackageName())) {
			// A list is opened only when its count is above zero. list_type 1, 2 and 3 select
			// likers, dislikers and members, and request code 3 is not handled when the list
			// returns.
			if(numberOfLikeThread>0){
				Intent intent = new Intent(this, ListUserActivity.class);
				intent.putExtra("id", thread_id);
				intent.putExtra("list_type", 1);
				startActivityForResult(intent, 3);
			}
		} else if (id == getApplication().getResources().getIdentifier(
				"txtDisLikeThreadNumber", "id", getApplication().getPackageName())) {
			if(numberOfDislikeThread>0){
				Intent intent = new Intent(this, ListUserActivity.class);
				intent.putExtra("id", thread_id);
				intent.putExtra("list_type", 2);
				startActivityForResult(intent, 3);
			}
		} else if (id == getApplication().getResources().getIdentifier(
				"llTotalMember", "id", getApplication().getPackageName())) {
			if(numberOfTotalMember>0){
				Intent intent = new Intent(this, ListUserActivity.class);
				intent.putExtra("id", thread_id);
				intent.putExtra("list_type", 3);
				startActivityForResult(intent, 3);
			}
		} else if (id == getApplication().getResources().getIdentifier(
				"llInviteFriend", "id", getApplication().getPackageName())) {

		} else if (id == getApplication().getResources().getIdentifier(
				"llReportGroup", "id", getApplication().getPackageName())) {
			showDialogReport();
		} else if (id == getApplication().getResources().getIdentifier(
				"llLeaveGroup", "id", getApplication().getPackageName())) {
			showDialogLeave();
		} else if (id == getApplication().getResources().getIdentifier(
				"llDeleteGroup", "id", getApplication().getPackageName())) {
			showDialogDelete();
		} else if (id == getApplication().getResources().getIdentifier(
				"imgLikeThread", "id", getApplication().getPackageName())) {
			// LikeOrDislike receives 1 for a like and 2 for a dislike, together with this activity
			// and the group id.
			new LikeOrDislike(this, 1, thread_id).execute();

		} else if (id == getApplication().getResources().getIdentifier(
				"imgDislikeThread", "id", getApplication().getPackageName())) {
			new LikeOrDislike(this, 2, thread_id).execute();
		} else if (id == getApplication().getResources().getIdentifier(
				"imgLeavePlugin", "id", getApplication().getPackageName())) {
			// Setting GlobalData.isQuit before finishing means that any instance of this screen
			// that later resumes or receives a result also finishes, through the checks in
			// onResume and onActivityResult.
			Log.printLog(2, "leave plugin");
			GlobalData.isQuit = true;
			finish();
		} else if (id == getApplication().getResources().getIdentifier(
				"imgInviteFriend", "id", getApplication().getPackageName())) {
			// The invite screen is started without a request code, so nothing is read back when it
			// closes.
			Intent intent = new Intent(this, InviteFriendActivity.class);
			intent.putExtra("threadId", thread_id);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// hide title bar
		GlobalData.application = this;
		GlobalData.isRunning = true;
		setContentView(getApplication().getResources().getIdentifier(
				"fg_thread_detail_layout", "layout", getApplication().getPackageName()));
		// The keys read here must match the ones written in onSaveInstanceState, which differ from
		// the launching intent's extra names.
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			thread_id  = savedInstanceState.getString("thread_id");
			thread_name  = savedInstanceState.getString("thread_name");
			thread_des  = savedInstanceState.getString("thread_des");
			thread_avatar  = savedInstanceState.getString("thread_avatar");
			thread_bg  = savedInstanceState.getString("thread_bg");
			thread_authorId  = savedInstanceState.getString("thread_authorId");
			thread_createdTime  = savedInstanceState.getString("thread_createdTime");
			numberOfLikeThread  = savedInstanceState.getInt("numberOfLikeThread");
			numberOfDislikeThread  = savedInstanceState.getInt("numberOfDislikeThread");
			numberOfTotalMember  = savedInstanceState.getInt("numberOfTotalMember");
			numberOfTotalPost  = savedInstanceState.getInt("numberOfTotalPost");
			isJoined  = savedInstanceState.getBoolean("isJoined");
			isLiked  = savedInstanceState.getBoolean("isLiked");
			isDisliked  = savedInstanceState.getBoolean("isDisliked");
			
			GlobalData.getDataInLowMemoryMode(this);
			
			// mkdirs creates the cache folder and any missing parents on external storage, and it
			// does nothing if the folder already exists.
			String iconFolder = Environment.getExternalStorageDirectory().toString() + "/Frienger/IMGCache";
			File icon = new File(iconFolder);
			icon.mkdirs();
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.cacheInMemory(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							getApplication().getResources().getIdentifier(
									"defaultimage", "drawable", getApplication().getPackageName()))
            		.showImageForEmptyUri(
            				getApplication().getResources().getIdentifier(
									"defaultimage", "drawable", getApplication().getPackageName()))
					.build();
			
			// Three loader threads, an unlimited disk cache in that folder, images saved to disk
			// at no more than 960 by 960 pixels, and a weak-reference memory cache.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
					.threadPoolSize(3)
					.diskCache(new UnlimitedDiscCache(icon))
					.diskCacheExtraOptions(960, 960, null)
					.memoryCache(new WeakMemoryCache())
					.defaultDisplayImageOptions(options)
					.build();
			
			// Initialises the shared loader only when it has no configuration yet, so an existing
			// configuration is kept.
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(config);
			}
			
			initializeGUI();
		} else {
			// If the intent has no extras, the exception is caught and the fields keep their
			// defaults (null strings, zero counts, false flags) before initializeGUI runs.
			try {
				Bundle extras = getIntent().getExtras();
				thread_id = extras.getString("thread_id");
				thread_name = extras.getString("thread_name");
				thread_des = extras.getString("thread_des");
				thread_avatar = extras.getString("thread_avatar");
				thread_bg = extras.getString("thread_bg");
				thread_authorId = extras.getString("thread_authorId");
				thread_createdTime = extras.getString("thread_createdTime");
				numberOfLikeThread = extras.getInt("thread_likenumber");
				numberOfDislikeThread = extras.getInt("thread_dislikenumber");
				numberOfTotalMember = extras.getInt("thread_totalmember");
				numberOfTotalPost = extras.getInt("thread_totalpost");
				isJoined = extras.getBoolean("thread_isJoined");
				isLiked = extras.getBoolean("thread_isLiked");
				isDisliked = extras.getBoolean("thread_isDisliked");
			} catch (Exception e) {
				e.printStackTrace();
			}
			initializeGUI();
			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		if(GlobalData.isQuit) finish();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("thread_id", thread_id);
		savedInstanceState.putString("thread_name", thread_name);
		savedInstanceState.putString("thread_des", thread_des);
		savedInstanceState.putString("thread_avatar", thread_avatar);
		savedInstanceState.putString("thread_bg", thread_bg);
		savedInstanceState.putString("thread_authorId", thread_authorId);
		savedInstanceState.putString("thread_createdTime", thread_createdTime);
		savedInstanceState.putInt("numberOfLikeThread", numberOfLikeThread);
		savedInstanceState.putInt("numberOfDislikeThread", numberOfDislikeThread);
		savedInstanceState.putInt("numberOfTotalMember", numberOfTotalMember);
		savedInstanceState.putInt("numberOfTotalPost", numberOfTotalPost);
		savedInstanceState.putBoolean("isLiked", isLiked);
		savedInstanceState.putBoolean("isDisliked", isDisliked);
		savedInstanceState.putBoolean("isJoined", isJoined);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Starts analytics tracking for this screen; onStop makes the matching activityStop call.
		EasyTracker easyTracker = EasyTracker.getInstance(this);
	    easyTracker.activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the running flag that onCreate set, along with stopping analytics tracking.
		GlobalData.isRunning = false;
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStop(this);
	}

	public void scheduleUpdate() {
	}
	
	
}
