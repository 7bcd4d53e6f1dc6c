/*
 * Shows the signed-in user's own profile and posts: a header with cover, avatar, name,
 * introduction, counts and joined-thread icons sits above a pull-to-refresh list of posts. On a
 * fresh start GetMyTimelinePost asks for the first page. Its callback installs the adapter and
 * then starts GetMyTimelineInfo, whose callback fills the header. Further pages are fetched on a
 * plain thread when the last row shows, and returnRes appends them on the UI thread. Cover and
 * avatar changes go from a chooser dialog through the camera or gallery to onActivityResult and an
 * upload task, and name and introduction changes go through an input dialog. Header values, the
 * post list, the pending upload path and the paging ids are kept in the instance state, so
 * onCreate can rebuild the screen without a network call.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pulltorefresh.library.PullToRefreshBase;
import com.android.pulltorefresh.library.PullToRefreshListView;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import jp.welvivo.frienger.adapter.MyTimelineAdapter;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.connect.DeletePost;
import jp.welvivo.frienger.connect.GetMyTimelineInfo;
import jp.welvivo.frienger.connect.GetMyTimelinePost;
import jp.welvivo.frienger.connect.UserUpdateCoverAndAvatar;
import jp.welvivo.frienger.connect.UserUpdateNameAndAboutMe;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "ShowToast", "SdCardPath" })
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyTimelineActivity extends Activity implements View.OnClickListener {

	// Every click in the header and toolbar arrives here. Ids are resolved at run time with
	// getIdentifier from their resource names and compared one branch at a time. If a name is
	// missing from the package, getIdentifier yields 0 and that branch never matches.
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == getApplication().getResources().getIdentifier(
				"imgBack", "id", getApplication().getPackageName())) {

			// back to Home Activity
			Intent intent = new Intent();
			// The current avatar URL and name go back to the caller. They include any change made
			// on this screen, because the update callbacks overwrite these fields.
			intent.putExtra("userAvatar", avatar);
			intent.putExtra("userName", username);
			// Result code 3 is the same value onBackPressed returns, so both ways out hand back
			// the same data.
			setResult(3, intent);
			finish();

		} else if (id == getApplication().getResources().getIdentifier(
				"imgCover", "id", getApplication().getPackageName())) {

			// update user's cover
			type = 1;
			// type now records which image the next upload replaces: 1 for the cover, 2 for the
			// avatar. onActivityResult and the upload task read it, and
			// callbackAfterUpdateCoverAndAvatar gets it back to decide which view to repaint.
			showDialog(getResources().getString(
					getResources().getIdentifier("fg_change_cover", "string",
							getApplication().getPackageName())));

		} else if (id == getApplication().getResources().getIdentifier(
				"imgAvatar", "id", getApplication().getPackageName())) {

			// update user's avatar
			type = 2;
			showDialog(getResources().getString(
					getResources().getIdentifier("fg_change_avatar", "string",
							getApplication().getPackageName())));

		} else if (id == getApplication().getResources().getIdentifier(
				"txtUsername", "id", getApplication().getPackageName())) {

			// Update user's name
			showDialogEditInfo(
					getResources().getString(
							getApplication()
									.getResources()
									.getIdentifier("fg_update_username",
											"string",
											getApplication().getPackageName())),
					1, txtUsername.getText().toString());

		} else if (id == getApplication().getResources().getIdentifier(
				"txtIntroduce", "id", getApplication().getPackageName())) {

			// Update user's introduce
			showDialogEditInfo(
					getResources().getString(
							getApplication()
									.getResources()
									.getIdentifier("fg_update_des", "string",
											getApplication().getPackageName())),
					2, txtIntroduce.getText().toString());

		} else if (id == getApplication().getResources().getIdentifier(
				"llFollowing", "id", getApplication().getPackageName())) {

			// Both follow rows open the same user list screen for GlobalData.USER_ID and differ
			// only in list_type.
			Intent intent = new Intent(MyTimelineActivity.this,
					ListUserActivity.class);
			intent.putExtra("id", GlobalData.USER_ID);
			// Following opens list_type 8, and the follower branch below uses 9.
			intent.putExtra("list_type", 8);
			startActivity(intent);

		} else if (id == getApplication().getResources().getIdentifier(
				"llFollower", "id", getApplication().getPackageName())) {

			Intent intent = new Intent(MyTimelineActivity.this,
					ListUserActivity.class);
			intent.putExtra("id", GlobalData.USER_ID);
			intent.putExtra("list_type", 9);
			startActivity(intent);

		} else if (id == getApplication().getResources().getIdentifier(
				"llListJoined", "id", getApplication().getPackageName())) {
			// Opens the joined-thread list for the current user, keyed by userId rather than id.
			Intent intent = new Intent(MyTimelineActivity.this,
					ListJoinedThreadActivity.class);
			intent.putExtra("userId", GlobalData.USER_ID);
			startActivity(intent);
		} else if (id == getResources().getIdentifier("imgBackToGame", "id",
				getPackageName())) {
			// This global flag outlives this screen. onResume and onActivityResult of this
			// activity finish as soon as they see it set.
			GlobalData.isQuit=true;
			MyTimelineActivity.this.finish();
		} else if (id == getResources().getIdentifier("imgHome", "id",
				getPackageName())) {
			Intent intent = new Intent(MyTimelineActivity.this,
					HomeActivity.class);
			// CLEAR_TOP closes any activities stacked above an existing HomeActivity instead of
			// opening a second copy of it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MyTimelineActivity.this.startActivity(intent);
		}
	}

	// Label sent to GlobalData.trackUserBehavior each time a further page is requested.
	private final String LOAD_MORE_POST = "Load more post in MyTimeline";

	/**
	 * Show dialog to choose media
	 * 
	 * @param title
	 *            : Title of dialog
	 */
	private void showDialog(String title) {
		// The item order matters: the click handler below maps index 0 to the camera and index 1
		// to the gallery.
		CharSequence[] value = new CharSequence[] {
				getResources().getString(
						getResources().getIdentifier("fg_take_a_photo",
								"string", getPackageName())),
				getResources().getString(
						getResources().getIdentifier("fg_choose_library",
								"string", getPackageName())) };
		android.app.AlertDialog.Builder builder;
		// On API 11 and up the builder gets the Holo Light theme through a wrapper context, and
		// older versions use the default dialog style.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light));
		} else {
			builder = new AlertDialog.Builder(MyTimelineActivity.this);
		}
		builder.setTitle(title);
		builder.setItems(value, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each choice starts an activity for a result. The result comes back to
				// onActivityResult under REQUEST_IMAGE_CAPTURE or REQUEST_IMAGE_ALBUM.
				if (which == 0) {
					dispatchTakePictureIntent(REQUEST_IMAGE_CAPTURE);
				} else if (which == 1) {
					dispatchPictureSDCard(REQUEST_IMAGE_ALBUM);
				}
			}
		});
		AlertDialog dialog = builder.create();
		// The window background is white at alpha 50 out of 255, so the screen below shows through
		// the dialog.
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.argb(50, 255, 255, 255)));
		dialog.show();
	}

	/**
	 * Save image in gallery
	 * 
	 * @param b
	 */
	public void SaveImage(Bitmap b) {
		// Writes the bitmap as a JPEG into a Frienger folder on external storage. It is called
		// from the long press in showDialogImage with the last image loaded there.
		String extStorageDirectory = Environment.getExternalStorageDirectory()
				.toString();
		File myDir = new File(extStorageDirectory + "/Frienger");
		myDir.mkdirs();
		// The name comes from the current time in milliseconds, so each save makes a new file. A
		// second save in the same millisecond reuses the name, and the check below deletes the
		// older file first.
		String fname = "Frienger_" + System.currentTimeMillis() + ".jpg";
		File file = new File(myDir, fname);
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality 90 out of 100. If b is null, compress throws inside the try. The finally
				// block still closes the stream, and the outer catch prints the error, so the
				// toast is skipped.
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			} finally {
				out.close();
			}
			// The toast is reached only when compress and close both finished without throwing.
			Toast.makeText(
					MyTimelineActivity.this,
					getApplication().getResources().getIdentifier("fg_imgSaved",
							"string", getApplication().getPackageName()), 1500)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatch activity to take pictures
	 * 
	 * @param actionCode
	 *            : Request code pass into a onActivityResult
	 */
	private void dispatchTakePictureIntent(int actionCode) {
		// Starts the camera so that it writes the full-size photo straight to a file whose path
		// this activity chooses, rather than returning a thumbnail in the result Intent.
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		File folder = new File("/sdcard/Frienger/");
		folder.mkdir();
		final String mInitialFileName = "IMG_" + System.currentTimeMillis()
				+ ".JPG";
		String mNewFilePath = "/sdcard/Frienger/" + mInitialFileName;
		// The path is kept in fields before the camera opens. onSaveInstanceState stores filePath
		// as "fileUpload", so the upload can still start if this activity is recreated while the
		// camera is in front.
		fileName = mInitialFileName;
		filePath = mNewFilePath;
		// EXTRA_OUTPUT points at the same file that filePath names, so onActivityResult can upload
		// filePath without reading the returned Intent.
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(folder, mInitialFileName)));
		startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
	}

	/**
	 * Dispatch picture in sdcard to take a pictures
	 * 
	 * @param requestCode
	 *            : Request code pass into a onActivityResult
	 */
	private void dispatchPictureSDCard(int requestCode) {
		// The gallery returns a content Uri in the result's data, and onActivityResult turns it
		// into a file path.
		startActivityForResult(new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
	}

	/**
	 * Handle the result from activity
	 * 
	 * @param requestCode
	 *            If requestCode == REQUEST_IMAGE_CAPTURE: Get infor from take
	 *            pictures If requestCode == REQUEST_IMAGE_ALBUM: Get infor from
	 *            choose pictures in sdcard
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// finish() only schedules the close and does not leave this method, so the result below is
		// still handled.
		if (GlobalData.isQuit) {
			finish();
		}

		if (requestCode == REQUEST_IMAGE_CAPTURE) {
			// A cancelled capture leaves no file, so its path is cleared rather than uploaded.
			if (resultCode != RESULT_OK) {
				filePath = "";
			}
			// The upload runs only for a non-empty path, and only if onCreate has not already
			// restarted this same upload after recreation (isCoverUpdated). That check keeps one
			// photo from being sent twice.
			if (filePath != null && !filePath.equals("") && isCoverUpdated == false) {
				try {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
						dialog = new ProgressDialog(MyTimelineActivity.this, 3);
					}
					else{
						dialog = new ProgressDialog(MyTimelineActivity.this);
					}
					dialog.setTitle("");
					dialog.setMessage(getResources().getString(
							getResources().getIdentifier("fg_processing", "string",
									getPackageName())));
					dialog.setIndeterminate(true);
					// The progress dialog stays on screen until callbackAfterUpdateCoverAndAvatar
					// dismisses it. If building or showing it throws, the error is printed and the
					// upload still starts.
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The upload posts to the user's edit endpoint, with the auth value in the h query
				// parameter. type tells the task whether this image is the cover (1) or the avatar
				// (2).
				new UserUpdateCoverAndAvatar(MyTimelineActivity.this, GlobalData
						.BASE_URL
						+ "/api/v1/apps/" + GlobalData.APP_ID
						+ "/user/" + GlobalData.USER_ID
						+ "/edit/?h="
						+ GlobalData.getAuthentication(), filePath, type).execute();
			}
		}
		// Gallery results carry a content Uri. A cancelled pick gives null data, and then nothing
		// happens.
		if (requestCode == REQUEST_IMAGE_ALBUM) {
			if (data != null) {
				Uri imageUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// Queries the MediaStore DATA column for the chosen image, which gives its file
				// path on storage. The upload task needs a path, not a Uri.
				Cursor cursor = getContentResolver().query(imageUri, proj,
						null, null, null);
				// An empty cursor means the Uri did not resolve to a row. The else branch closes
				// the cursor and uploads nothing.
				if (cursor.moveToFirst()) {
					String path = cursor.getString(cursor
							.getColumnIndex(proj[0]));
					cursor.close();
					try {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
							dialog = new ProgressDialog(MyTimelineActivity.this, 3);
						}
						else{
							dialog = new ProgressDialog(MyTimelineActivity.this);
						}
						
						dialog.setTitle("");
						dialog.setMessage(getResources().getString(
								getResources().getIdentifier("fg_processing", "string",
										getPackageName())));
						dialog.setIndeterminate(true);
						dialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Same upload as the camera branch, except that the path comes from the query
					// and is not stored in filePath, so a recreation cannot restart it.
					new UserUpdateCoverAndAvatar(MyTimelineActivity.this,
							GlobalData.BASE_URL
									+ "/api/v1/apps/" + GlobalData.APP_ID
									+ "/user/" + GlobalData.USER_ID
									+ "/edit/?h="
									+ GlobalData.getAuthentication(), path, type)
							.execute();
				} else {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Show dialog change user profile
	 * 
	 * @param title
	 *            : Title of Dialog
	 * @param type
	 * 
	 *            If == 1 : Show dialog change user's name If == 2 : Show dialog
	 *            change user's introduce
	 * @param text
	 *            Current user's name change user's name or introduce
	 */
	public void showDialogEditInfo(String title, final int type, String text) {
		// The type parameter hides the type field, so inside this method and its listeners 1 means
		// name and 2 means introduction, not cover and avatar.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				MyTimelineActivity.this);
		builder.setTitle(title);
		final EditText input = new EditText(MyTimelineActivity.this);
		// The introduction allows up to 255 characters over several lines.
		if (type == 2) {
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					255) });
			input.setSingleLine(false);
			// The introduction is prefilled only when aboutMe is non-empty. When it is empty,
			// txtIntroduce shows the placeholder string, and prefilling would copy that
			// placeholder into the field.
			if (!aboutMe.equals("")) {
				input.setText(text);
				input.setSelection(input.getText().length());
			}
		} else if (type == 1) {
			// The name is one line of at most 20 characters, always prefilled, and the cursor goes
			// to the end.
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					20) });
			input.setSingleLine(true);
			input.setText(text);
			input.setSelection(input.getText().length());
		}
		builder.setView(input);
		builder.setPositiveButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnUpdate",
						"string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both name and introduction go to the server on every update. A name edit
						// sends the new name with the current aboutMe.
						if (type == 1) {
							new UserUpdateNameAndAboutMe(MyTimelineActivity.this, GlobalData.BASE_URL
							+ "/api/v1/apps/" + GlobalData.APP_ID
							+ "/user/" + GlobalData.USER_ID
							+ "/edit/?h="
							+ GlobalData.getAuthentication(), input.getText().toString(), aboutMe)
							.execute();
						} else {
							// An introduction edit sends the name shown in txtUsername along with
							// the new text. The server's answer comes back through
							// callbackAfterUpdateNameAndDescription.
							new UserUpdateNameAndAboutMe(MyTimelineActivity.this, GlobalData.BASE_URL
									+ "/api/v1/apps/" + GlobalData.APP_ID
									+ "/user/" + GlobalData.USER_ID
									+ "/edit/?h="
									+ GlobalData.getAuthentication(), txtUsername.getText().toString(), input
									.getText().toString()).execute();
						}
						// The dialog is dismissed right away. The task's callback updates the
						// views later.
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnCancel",
						"string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Dialog for delete post
	 * 
	 * @param postId
	 *            : Post ID of Post is deleted
	 */
	public void showDialogDelete(final String postId) {
		android.app.AlertDialog.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light));
		} else {
			builder = new AlertDialog.Builder(MyTimelineActivity.this);
		}
		// setTitle is given the resource id itself, so the int overload looks up the string.
		builder.setTitle(getApplication()
				.getResources()
				.getIdentifier("fg_delete_comfirm", "string",
						getApplication().getPackageName()));
		builder.setPositiveButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnDelete",
						"string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// DeletePost reports back through callbackAfterDeletePost, which removes
						// the row from mPost.
						new DeletePost(MyTimelineActivity.this, postId)
								.execute();
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getResources().getString(
				getApplication().getResources().getIdentifier("fg_btnCancel",
						"string", getApplication().getPackageName())),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Update layout after user like post
	 * 
	 * @param postId
	 *            : Post ID of like post or cancel like post
	 * @param num
	 *            : Request-Type of action
	 */
	public void callbackAfterLikePost(String postId, int num) {
		// Every post whose id matches is updated, because the loop does not stop at the first hit.
		for (int i = 0; i < mPost.size(); i++) {
			if (mPost.get(i).getId().equals(postId)) {
				// num 1 marks the post liked and adds one, and num 0 clears the mark and takes one
				// away. Any other value changes nothing, but the adapter is still notified.
				if (num == 1) {
					mPost.get(i).setLiked(true);
					mPost.get(i).totalLike = mPost.get(i).totalLike + 1;
				} else if (num == 0) {
					mPost.get(i).setLiked(false);
					// The count never drops below zero. Example: totalLike 0 with num 0 stays 0
					// and only the liked flag is cleared.
					if (mPost.get(i).totalLike > 0) {
						mPost.get(i).totalLike = mPost.get(i).totalLike - 1;
					}
				}
			}
		}
		// Only notifies the adapter, which redraws the visible rows from the changed Post objects.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Update layout after user dislike post
	 * 
	 * @param postId
	 *            : Post ID of like post or cancel like post
	 * @param num
	 *            : Request-Type of action
	 */
	public void callbackAfterDisLikePost(String postId, int num) {
		// Same scheme as callbackAfterLikePost, applied to the dislike flag and totalDislike, with
		// the same floor at zero.
		for (int i = 0; i < mPost.size(); i++) {
			if (mPost.get(i).getId().equals(postId)) {
				if (num == 1) {
					mPost.get(i).setDisliked(true);
					mPost.get(i).totalDislike = mPost.get(i).totalDislike + 1;
				} else if (num == 0) {
					mPost.get(i).setDisliked(false);
					if (mPost.get(i).totalDislike > 0) {
						mPost.get(i).totalDislike = mPost.get(i).totalDislike - 1;
					}
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Get information of user after background
	 * 
	 * @param succ
	 *            : =true If info get success and =false If info get fail
	 * @param listJoined
	 *            : List threads user joined
	 * @param object
	 *            : JSONObject contain infor of user
	 */
	public void callbackAfterGetMyTimelineInfo(boolean succ,
			ArrayList<String> listJoined, JSONObject object) {
		// Any missing key makes the JSON getters throw, and the catch only prints it. Fields read
		// before that key keep their new values, but no view is updated. Example: without
		// number_posts, avatar, cover, username and aboutMe change, and the header stays as it
		// was.
		try {
			if (succ) {
				avatar = object.getString("avatar");
				cover = object.getString("cover");
				username = object.getString("name");
				aboutMe = object.getString("introduce");
				totalPost = object.getInt("number_posts");
				totalFollow = object.getInt("number_follow");
				totalFollower = object.getInt("number_followers");

				// The avatar uses one default icon while loading, on failure and for an empty URL,
				// with its corners rounded by 10.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnLoading(
								getResources().getIdentifier(
										"fg_default_user_icon_s", "drawable",
										getPackageName()))
						.showImageOnFail(
								getResources().getIdentifier(
										"fg_default_user_icon_s", "drawable",
										getPackageName()))
						.showImageForEmptyUri(
								getResources().getIdentifier(
										"fg_default_user_icon_s", "drawable",
										getPackageName()))
						.displayer(new RoundedBitmapDisplayer(10)).build();
				ImageLoader.getInstance().displayImage(avatar, imgAvatar,
						options);

				// The cover falls back to the default background on failure or for an empty URL,
				// and shows no image while loading.
				DisplayImageOptions options1 = new DisplayImageOptions.Builder()
						.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnFail(
								getApplication()
										.getResources()
										.getIdentifier(
												"fg_user_default_bg_picture",
												"drawable",
												getApplication()
														.getPackageName()))
						.showImageForEmptyUri(
								getApplication()
										.getResources()
										.getIdentifier(
												"fg_user_default_bg_picture",
												"drawable",
												getApplication()
														.getPackageName()))
						.build();
				ImageLoader.getInstance().displayImage(cover, imgCover,
						options1);

				txtUsername.setText(username);
				txtUsernameTitle.setText(username);
				// An empty introduction shows a grey placeholder string, and real text is shown in
				// black. showDialogEditInfo relies on this when it avoids prefilling the
				// placeholder.
				if (aboutMe.equals("")) {
					txtIntroduce.setTextColor(Color.GRAY);
					txtIntroduce.setText(getResources().getString(
							getResources().getIdentifier(
									"fg_mytimeline_aboutme_empty", "string",
									getPackageName())));
				} else {
					txtIntroduce.setTextColor(Color.BLACK);
					txtIntroduce.setText(aboutMe);
				}
				txtTotalPost.setText(totalPost + "");
				txtTotalFollow.setText(totalFollow + "");
				txtTotalFolower.setText(totalFollower + "");
				// The list is kept so onSaveInstanceState can store it and onCreate can redraw the
				// icons without a request.
				this.joinedList = listJoined;
				fillListJoinedThread(this.joinedList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get post and put into a List view
	 * 
	 * @param succ
	 *            If succ =true: Get post success If succ=false: Get post fail
	 * @param mList
	 *            List of post returns from server
	 */
	public void callbackAfterGetMyTimelinePost(boolean succ,
			ArrayList<Post> mList) {
		if (succ) {
			// A refresh replaces the whole post list and adapter rather than appending to them.
			// The new adapter starts at the first page.
			mPost = mList;
			mAdapter = new MyTimelineAdapter(
					this,
					getResources().getIdentifier("fg_timeline_item_layout",
							"layout", getPackageName()), mPost, this);
			list.setAdapter(mAdapter);
			list.onRefreshComplete();
			// The header info request is chained after the posts, so the header always refreshes
			// together with the list. On API 11 and up it runs on the thread-pool executor, so it
			// does not wait behind other tasks on the default serial executor.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				new GetMyTimelineInfo(MyTimelineActivity.this, GlobalData.BASE_URL
						+ "/api/v1/apps/" + GlobalData.APP_ID
						+ "/user/" + GlobalData.USER_ID
						+ "/post/" + GlobalData.USER_ID
						+ "/user_timeline/?h="
						+ GlobalData.getAuthentication())
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								"Test");
			} else {
				new GetMyTimelineInfo(MyTimelineActivity.this, GlobalData.BASE_URL
						+ "/api/v1/apps/" + GlobalData.APP_ID
						+ "/user/" + GlobalData.USER_ID
						+ "/post/" + GlobalData.USER_ID
						+ "/user_timeline/?h="
						+ GlobalData.getAuthentication()).execute();
			}
		} else {
			// On failure the old list and adapter stay, and only the pull-to-refresh spinner is
			// stopped.
			list.onRefreshComplete();
		}
	}

	/**
	 * Update image in server
	 * 
	 * @param succ
	 *            : =true if update avatar, cover success, =fale if update fail
	 * @param type
	 *            : =1 if update cover and =2 if update avatar
	 * @param image
	 *            : URL image update server return for updating
	 */
	public void callbackAfterUpdateCoverAndAvatar(boolean succ, int type,
			String image) {
		Log.printLog(2, "UPDATE COVER FINISHED");
		// The upload is over, so a later recreation does not send this file again.
		filePath = "";
		isCoverUpdated = false;
		try {
			// If dialog is null, for example after a failed build, the exception is caught and the
			// rest still runs.
			dialog.dismiss();
			dialog = null;
			Log.printLog(2, "DISMISS PROGRESS DIALOG");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// type is the value the upload task was started with: 1 repaints the cover and 2 the
		// avatar. The new URL from the server is kept in the field, so leaving the screen returns
		// it.
		if (succ) {
			if (type == 1) {
				cover = image;
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnFail(
								getApplication()
										.getResources()
										.getIdentifier(
												"fg_user_default_bg_picture",
												"drawable",
												getApplication()
														.getPackageName()))
						.showImageForEmptyUri(
								getApplication()
										.getResources()
										.getIdentifier(
												"fg_user_default_bg_picture",
												"drawable",
												getApplication()
														.getPackageName()))
						.build();
				ImageLoader.getInstance()
						.displayImage(cover, imgCover, options);
			} else if (type == 2) {
				avatar = image;
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnLoading(
								getResources().getIdentifier(
										"fg_default_user_icon_s", "drawable",
										getPackageName()))
						.showImageOnFail(
								getResources().getIdentifier(
										"fg_default_user_icon_s", "drawable",
										getPackageName()))
						.showImageForEmptyUri(
								getResources().getIdentifier(
										"fg_default_user_icon_s", "drawable",
										getPackageName()))
						.displayer(new RoundedBitmapDisplayer(10)).build();
				ImageLoader.getInstance().displayImage(avatar, imgAvatar,
						options);
			}
			// The toast is posted through runOnUiThread, so it shows correctly whichever thread
			// the task calls back on.
			MyTimelineActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							MyTimelineActivity.this,
							getApplication().getResources().getIdentifier(
									"fg_update_user_info_success", "string",
									getApplication().getPackageName()), 1000)
							.show();
				}
			});
		} else {
			MyTimelineActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							MyTimelineActivity.this,
							getApplication().getResources().getIdentifier(
									"fg_update_user_info_error", "string",
									getApplication().getPackageName()), 1000)
							.show();
				}
			});
		}
	}

	/**
	 * Update user info in server
	 * 
	 * @param succ
	 *            : =true if update success, =fale if update fail
	 * @param newName
	 *            : New name of user from info returns by server
	 * @param newIntro
	 *            : New answer description of user
	 */
	public void callbackAfterUpdateNameAndDescription(boolean succ,
			String newName, String newIntro) {
		// On failure nothing changes and no message is shown.
		if (succ) {
			aboutMe = newIntro;
			txtUsername.setText(newName);
			txtUsernameTitle.setText(newName);
			if (aboutMe.equals("")) {
				Log.printLog(2, "About :" + newIntro);
				txtIntroduce.setTextColor(Color.GRAY);
				txtIntroduce.setText(getResources().getString(
						getResources().getIdentifier(
								"fg_mytimeline_aboutme_empty", "string",
								getPackageName())));
			} else {
				Log.printLog(2, "ABOUT 2 :" + newIntro);
				txtIntroduce.setTextColor(Color.BLACK);
				txtIntroduce.setText(aboutMe);
			}
			username = newName;
			// The new name is also stored under "userName" in the app's private preferences, and
			// commit writes it before returning.
			getSharedPreferences(GlobalData.SETTING_KEY, MODE_PRIVATE).edit()
					.putString("userName", newName).commit();
		}
	}

	/**
	 * Thread for load more post in timeline
	 */
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			// Runs on a worker thread started from onLastItemVisible. more is a fresh list each
			// time and is handed to returnRes on the UI thread. isLoadingMore keeps a second run
			// from replacing it before returnRes has read it.
			more = new ArrayList<Post>();
			// The since parameter asks for posts after GlobalData.MY_TL_MIN_ID, the oid of the
			// last post of the page loaded before.
			String url = GlobalData.BASE_URL + "/api/v1/apps/"
					+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
					+ "/post/" + GlobalData.USER_ID + "/user_post/?h="
					+ GlobalData.getAuthentication() + "&since="
					+ GlobalData.MY_TL_MIN_ID;
			String json = GlobalData.getDataFromServer(url,
					MyTimelineActivity.this);
			Log.printLog(2, json);
			JSONArray finalResult;
			// The fetch runs on this worker thread and blocks it until the server answers.
			try {
				finalResult = new JSONArray(json);
				for (int i = 0; i < finalResult.length(); i++) {
					JSONObject obtemp = finalResult.getJSONObject(i);
					JSONObject groupOb = obtemp.getJSONObject("group");
					JSONObject authorGroupOb = groupOb
							.getJSONObject("author");
					// visited is optional and stays 0 when the key is absent. Any other missing
					// key throws, the whole page is dropped, and returnRes is posted without it.
					int visited = 0;
					if (groupOb.has("visited")) {
						visited = groupOb.getInt("visited");
					}
					// Each post carries the thread it belongs to, built from the group object
					// together with that thread's author.
					jp.welvivo.frienger.baseclass.Thread gOb = new jp.welvivo.frienger.baseclass.Thread(
							groupOb.getString("oid"),
							groupOb.getString("title"),
							groupOb.getString("description"),
							groupOb.getString("avatar"),
							groupOb.getString("cover"),
							groupOb.getInt("number_members"),
							groupOb.getInt("number_posts"),
							groupOb.getInt("total_likes"),
							groupOb.getInt("total_dislikes"),
							groupOb.getInt("updated_at"), false,
							new User(authorGroupOb.getString("oid"),
									authorGroupOb.getString("name"),
									authorGroupOb.getString("avatar")), 0,
							groupOb.getBoolean("is_joined"),
							groupOb.getBoolean("is_liked"),
							groupOb.getBoolean("is_disliked"), visited);
					Post insertPost = null;
					// A non-empty parent_retweet marks a retweet. Its parent object is parsed into
					// a Post of its own and passed to the longer constructor, and ordinary posts
					// use the constructor without a parent.
					if (!obtemp.getString("parent_retweet").equals("")) {
						JSONObject parentOb = obtemp
								.getJSONObject("parent");
						JSONObject authorPostOb = parentOb
								.getJSONObject("author");
						JSONObject contentPostOb = parentOb
								.getJSONObject("content");
						Post parent = new Post(parentOb.getString("oid"),
								authorPostOb.getString("oid"),
								authorPostOb.getString("name"),
								authorPostOb.getString("avatar"),
								parentOb.getInt("order"),
								contentPostOb.getString("text"),
								contentPostOb.getString("image"),
								parentOb.getInt("number_like"),
								parentOb.getInt("number_dislike"),
								parentOb.getInt("total_reply"),
								parentOb.getInt("total_retweet"),
								parentOb.getInt("updated_at"),
								parentOb.getBoolean("is_liked"),
								parentOb.getBoolean("is_dislike"),
								parentOb.getString("parent_retweet"),
								parentOb.getInt("type"));
						insertPost = new Post(obtemp.getString("oid"),
								obtemp.getJSONObject("author").getString(
										"oid"),
								obtemp.getJSONObject("author").getString(
										"name"),
								obtemp.getJSONObject("author").getString(
										"avatar"),
								obtemp.getInt("order"),
								obtemp.getJSONObject("content").getString(
										"text"),
								obtemp.getJSONObject("content").getString(
										"image"),
								obtemp.getInt("number_like"),
								obtemp.getInt("number_dislike"),
								obtemp.getInt("total_reply"),
								obtemp.getInt("total_retweet"),
								obtemp.getInt("updated_at"),
								obtemp.getBoolean("is_liked"),
								obtemp.getBoolean("is_dislike"),
								obtemp.getString("parent_retweet"), gOb,
								parent, obtemp.getInt("type"));
					} else {
						insertPost = new Post(obtemp.getString("oid"),
								obtemp.getJSONObject("author").getString(
										"oid"),
								obtemp.getJSONObject("author").getString(
										"name"),
								obtemp.getJSONObject("author").getString(
										"avatar"),
								obtemp.getInt("order"),
								obtemp.getJSONObject("content").getString(
										"text"),
								obtemp.getJSONObject("content").getString(
										"image"),
								obtemp.getInt("number_like"),
								obtemp.getInt("number_dislike"),
								obtemp.getInt("total_reply"),
								obtemp.getInt("total_retweet"),
								obtemp.getInt("updated_at"),
								obtemp.getBoolean("is_liked"),
								obtemp.getBoolean("is_dislike"),
								obtemp.getString("parent_retweet"), gOb,
								obtemp.getInt("type"));
					}
					more.add(insertPost);

					// The last item's oid becomes the cursor for the next page. An empty array
					// leaves the cursor unchanged and adds nothing.
					if (i == finalResult.length() - 1) {
						GlobalData.MY_TL_MIN_ID = obtemp
								.getString("oid");
					}
				}
				// While the maintenance or lost-connection flag is set, the parsed page is
				// dropped. returnRes still runs so the spinner and the loading flag are reset.
				if (!GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION) {
					runOnUiThread(returnRes);
				} else {
					more = null;
					runOnUiThread(returnRes);
				}
			} catch (Exception e) {
				// Any parse or network error ends up here, and the same reset path runs with no
				// new posts.
				e.printStackTrace();
				more = null;
				runOnUiThread(returnRes);
			}
		}
	};

	// Always runs on the UI thread. It clears isLoadingMore first, so the next last-row event can
	// start another page whether or not anything was added.
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			isLoadingMore = false;
			// New posts go to the end of mPost in server order, and null or empty results add
			// nothing.
			if (more != null && more.size() > 0) {
				for (int i = 0; i < more.size(); i++) {
					mPost.add(more.get(i));
				}
			}
			// Undoes the work set up in onLastItemVisible: the footer spinner is hidden and the
			// pull-to-refresh state is ended.
			progress.setVisibility(View.INVISIBLE);
			mAdapter.notifyDataSetChanged();
			list.onRefreshComplete();
		}
	};
	// Views and the adapter that initializeGUI and the post callbacks share.
	PullToRefreshListView list;
	ProgressBar progress;
	MyTimelineAdapter mAdapter;
	View footerView, headerView;

	/**
	 * Initialize GUI for activity
	 */
	public void initializeGUI() {
		// All views are looked up by resource name, as in onClick.
		list = (PullToRefreshListView) findViewById(getApplication()
				.getResources().getIdentifier("lvMyTimeLine", "id",
						getApplication().getPackageName()));

		// Add footer view position
		footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(getApplication()
						.getResources()
						.getIdentifier("footerlistview", "layout",
								getApplication().getPackageName()), null,
						false);

		// Add header view position
		headerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				getApplication()
						.getResources()
						.getIdentifier("fg_my_timeline_headerview", "layout",
								getApplication().getPackageName()), null, false);
		// The header and footer are added to the inner ListView before any adapter is set. On
		// older Android versions a header added after setAdapter is rejected.
		ListView actualListViewComment = list.getRefreshableView();
		actualListViewComment.addFooterView(footerView);
		actualListViewComment.addHeaderView(headerView);

		// Progress icon view position
		progress = (ProgressBar) findViewById(getApplication().getResources()
				.getIdentifier("progressbar_more", "id",
						getApplication().getPackageName()));
		progress.setVisibility(View.INVISIBLE);

		imgBack = (ImageView) findViewById(getApplication().getResources()
				.getIdentifier("imgBack", "id",
						getApplication().getPackageName()));

		// The title bar, back and toolbar icons live in the activity layout, and the profile views
		// below are looked up in headerView, which is inflated separately.
		txtUsernameTitle = (TextView) findViewById(getApplication()
				.getResources().getIdentifier("txtUsernameTitle", "id",
						getApplication().getPackageName()));

		// Cover position
		imgCover = (ImageView) headerView.findViewById(getApplication()
				.getResources()
				.getIdentifier("imgCover", "id",
						getApplication().getPackageName()));

		// Avatar position
		imgAvatar = (ImageView) headerView.findViewById(getApplication()
				.getResources()
				.getIdentifier("imgAvatar", "id",
						getApplication().getPackageName()));

		// Username position
		txtUsername = (TextView) headerView.findViewById(getApplication()
				.getResources()
				.getIdentifier("txtUsername", "id",
						getApplication().getPackageName()));

		// Introduce text position
		txtIntroduce = (TextView) headerView.findViewById(getApplication()
				.getResources()
				.getIdentifier("txtIntroduce", "id",
						getApplication().getPackageName()));

		// Total post position
		txtTotalPost = (TextView) headerView.findViewById(getApplication()
				.getResources()
				.getIdentifier("txtTotalPost", "id",
						getApplication().getPackageName()));

		// Total Follow position
		txtTotalFollow = (TextView) headerView.findViewById(getApplication()
				.getResources()
				.getIdentifier("txtTotalFollow", "id",
						getApplication().getPackageName()));

		// Total Follower position
		txtTotalFolower = (TextView) headerView.findViewById(getApplication()
				.getResources()
				.getIdentifier("txtTotalFolower", "id",
						getApplication().getPackageName()));

		// Total joined thread list position
		llListJoinedGroup = (LinearLayout) headerView.findViewById(getApplication()
				.getResources()
				.getIdentifier("llListJoinedGroup", "id",
						getApplication().getPackageName()));

		// llFollowing position
		llFollowing = (LinearLayout) headerView.findViewById(getApplication()
				.getResources()
				.getIdentifier("llFollowing", "id",
						getApplication().getPackageName()));

		// llFollower position
		llFollower = (LinearLayout) headerView.findViewById(getApplication()
				.getResources()
				.getIdentifier("llFollower", "id",
						getApplication().getPackageName()));

		// llListJoined position
		llListJoined= (LinearLayout) headerView.findViewById(getApplication()
				.getResources()
				.getIdentifier("llListJoined", "id",
						getApplication().getPackageName()));
		// Every view listed below sends its clicks to onClick, which tells them apart by id.
		imgBackToGame=(ImageView)findViewById(getResources().getIdentifier("imgBackToGame", "id",
				getPackageName()));
		imgHome=(ImageView)findViewById(getResources().getIdentifier("imgHome", "id",
				getPackageName()));
		// Set event click for view
		imgBack.setOnClickListener(this);
		imgBackToGame.setOnClickListener(this);
		imgHome.setOnClickListener(this);
		imgCover.setOnClickListener(this);
		imgAvatar.setOnClickListener(this);
		txtUsername.setOnClickListener(this);
		txtIntroduce.setOnClickListener(this);
		llFollower.setOnClickListener(this);
		llFollowing.setOnClickListener(this);
		llListJoined.setOnClickListener(this);

		// Set event pull refresh for listview
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull reloads the first page, and callbackAfterGetMyTimelinePost replaces the
				// list and then refreshes the header.
				new GetMyTimelinePost(
						MyTimelineActivity.this,
						GlobalData.BASE_URL
								+ "/api/v1/apps/" + GlobalData.APP_ID
								+ "/user/" + GlobalData.USER_ID
								+ "/post/" + GlobalData.USER_ID
								+ "/user_post/?h="
								+ GlobalData.getAuthentication()).execute();
			}
		});

		// Set event load more for listtview
		list.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Nothing is requested before the first page is shown or while a page is loading.
				if (isLoadingMore || mAdapter == null) {
					return;
				}
				isLoadingMore = true;
				// Each page request is counted under the LOAD_MORE_POST label.
				GlobalData.trackUserBehavior(LOAD_MORE_POST,
						MyTimelineActivity.this);
				progress.setVisibility(View.VISIBLE);
				// When the last row becomes visible, a new thread fetches the page after
				// GlobalData.MY_TL_MIN_ID. Its results arrive through returnRes.
				new Thread(null, loadMoreListItems).start();

			}
		});

		// Set Event click item for list view
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions from the ListView include its header rows, so the header count is
				// subtracted to get the index in mPost. Example: with 2 header rows, position 2 is
				// mPost[0]. A tap on a header or the footer gives an index out of range, the catch
				// swallows it, and nothing opens.
				try {
					Intent intent = new Intent(MyTimelineActivity.this,
							PostDetailActitity.class);
					// Every field the detail screen needs is copied into extras from the same
					// Post.
					intent.putExtra(
							"postId",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.getId());
					intent.putExtra(
							"postPosition",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.getPostPosition());
					intent.putExtra(
							"postAuthorId",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.getAuthorId());
					intent.putExtra(
							"postAuthorAvatar",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.getAuthorAvatar());
					intent.putExtra(
							"postAuthorName",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.getAuthorName());
					intent.putExtra(
							"postTimeupdate",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.getTimeUpdate());
					intent.putExtra(
							"postContent",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.getPostContent());
					intent.putExtra(
							"postImg",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.getPostImg());
					intent.putExtra(
							"postTotalLike",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.getTotalLike());
					intent.putExtra(
							"postTotalDislike",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.getTotalDislike());
					intent.putExtra(
							"postTotalReply",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.getTotalReply());
					intent.putExtra(
							"postTotalRetweet",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.getTotalRetweet());
					intent.putExtra(
							"isLiked",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.isLiked());
					intent.putExtra(
							"isDisliked",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.isDisliked());
					// The thread title comes from the thread that owns the post.
					intent.putExtra(
							"threadTitle",
							mPost.get(
									(int) (position - list
											.getRefreshableView()
											.getHeaderViewsCount()))
									.getOwner().getThreadName());
					intent.putExtra(
							"postParentRt",
							mPost.get(
									position
											- list.getRefreshableView()
													.getHeaderViewsCount())
									.getParentRt());
					startActivity(intent);
				} catch (Exception e) {
					// Errors are only printed, so a failed tap leaves the user on this screen.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Show preview image
	 * 
	 * @param imageUrl
	 *            : Image URL of Post
	 */

	public void showDialogImage(String imageUrl) {
		// Opens the image full screen in a dialog with no title and a transparent window.
		Log.printLog(1, imageUrl);
		final Dialog dialog = new Dialog(MyTimelineActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(getApplication()
				.getResources()
				.getIdentifier("fg_dialog_preview_image", "layout",
						getApplication().getPackageName()));
		// The window is stretched to the whole screen, so a tap anywhere on the image view closes
		// it.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		ImageView imgImagePreview = (ImageView) dialog.findViewById(getApplication()
				.getResources()
				.getIdentifier("imgImagePreview", "id",
						getApplication().getPackageName()));
		imgImagePreview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// A long press saves whatever bitmap holds at that moment. Before this image has finished
		// loading, that is the previous preview's image or null.
		imgImagePreview.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				SaveImage(bitmap);
				// Returning false leaves the long press unconsumed, so the release also counts as
				// a tap and closes the dialog.
				return false;
			}
		});
		// The preview skips the disk cache and shows a fallback drawable on failure or for an
		// empty URL.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnFail(
						getResources().getIdentifier("fg_chat_bg_media_00",
								"drawable", getPackageName()))
				.showImageForEmptyUri(
						getResources().getIdentifier("fg_chat_bg_media_00",
								"drawable", getPackageName())).build();
		ImageLoader.getInstance().displayImage(imageUrl, imgImagePreview,
				options, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Keeps the loaded image in the field for the long-press save.
						bitmap = loadedImage;
						Log.printLog(2, bitmap.getWidth()
								+ "|" + bitmap.getHeight());
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A hint toast appears each time a preview opens, whether or not the image loads.
		Toast.makeText(
				MyTimelineActivity.this,
				getApplication().getResources().getIdentifier(
						"fg_txtSaveImage", "string",
						getApplication().getPackageName()), 1500).show();
	}

	// Last image loaded by a preview dialog, used only by SaveImage. It is not cleared when the
	// dialog closes.
	Bitmap bitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GlobalData.isRunning is set here and cleared in onStop.
		GlobalData.isRunning=true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GlobalData.application = MyTimelineActivity.this;
		setContentView(getResources().getIdentifier("fg_my_timeline_layout",
				"layout", getPackageName()));

		// A non-null bundle means this is a recreation. The screen is rebuilt from saved values
		// and no request is sent for the first page.
		if (savedInstanceState != null) {
			try {
				// If a read throws, the catch prints it, and the fields after that read keep their
				// defaults.
				avatar = savedInstanceState.getString("avatar");
				cover = savedInstanceState.getString("cover");
				username = savedInstanceState.getString("username");
				aboutMe = savedInstanceState.getString("aboutMe");
				totalPost = savedInstanceState.getInt("totalPost");
				totalFollow = savedInstanceState.getInt("totalFollow");
				totalFollower = savedInstanceState.getInt("totalFollower");
				filePath = savedInstanceState.getString("fileUpload");
				mPost = savedInstanceState.getParcelableArrayList("mPost");
				joinedList = savedInstanceState.getStringArrayList("joinedList");
				GlobalData.MY_TL_MIN_ID = savedInstanceState.getString("MY_TL_MIN_ID");
				GlobalData.MY_TL_MAX_ID = savedInstanceState.getString("MY_TL_MAX_ID");
				type = savedInstanceState.getInt("type");
			} catch (Exception e) {
				e.printStackTrace();
			}
			GlobalData.getDataInLowMemoryMode(MyTimelineActivity.this);

			// Initialize container for Image Loader
			String extStorageDirectory = Environment
					.getExternalStorageDirectory().toString();
			// The image loader's disk cache lives in Frienger/IMGCache on external storage.
			File cacheDir = new File(extStorageDirectory
					+ "/Frienger/IMGCache");
			cacheDir.mkdirs();

			// Config for UNIVERSAL Image Loader
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.cacheInMemory(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							getApplication()
									.getResources()
									.getIdentifier(
											"defaultimage",
											"drawable",
											getApplication()
													.getPackageName()))
					.showImageForEmptyUri(
							getApplication()
									.getResources()
									.getIdentifier(
											"defaultimage",
											"drawable",
											getApplication()
													.getPackageName()))
					.build();

			// Three loader threads, a disk cache with no size limit, images cached on disk at most
			// 960 by 960 pixels, and a weak-reference memory cache.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					MyTimelineActivity.this)
					.threadPoolSize(3)
					.diskCache(new UnlimitedDiscCache(cacheDir))
					.diskCacheExtraOptions(960, 960, null)
					.memoryCache(new WeakMemoryCache())
					.defaultDisplayImageOptions(options).build();
			// The loader is a process-wide singleton, and only the first init call takes effect,
			// so an existing setup is kept.
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(config);
			}
			// The views must exist before the restored values are drawn into them.
			initializeGUI();

			DisplayImageOptions optionAvatar = new DisplayImageOptions.Builder()
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnLoading(
							getResources().getIdentifier(
									"fg_default_user_icon_s", "drawable",
									getPackageName()))
					.showImageOnFail(
							getResources().getIdentifier(
									"fg_default_user_icon_s", "drawable",
									getPackageName()))
					.showImageForEmptyUri(
							getResources().getIdentifier(
									"fg_default_user_icon_s", "drawable",
									getPackageName()))
					.displayer(new RoundedBitmapDisplayer(10)).build();

			ImageLoader.getInstance().displayImage(avatar, imgAvatar,
					optionAvatar);

			DisplayImageOptions optionBg = new DisplayImageOptions.Builder()
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							getApplication()
									.getResources()
									.getIdentifier(
											"fg_user_default_bg_picture",
											"drawable",
											getApplication()
													.getPackageName()))
					.showImageForEmptyUri(
							getApplication()
									.getResources()
									.getIdentifier(
											"fg_user_default_bg_picture",
											"drawable",
											getApplication()
													.getPackageName()))
					.build();

			ImageLoader.getInstance().displayImage(cover, imgCover, optionBg);

			// The icons are sized from the row, so they are filled once it has been laid out.
			// The list is absent when the header info had not arrived before recreation.
			if (this.joinedList != null) {
				llListJoinedGroup.post(new Runnable() {
					@Override
					public void run() {
						fillListJoinedThread(joinedList);
					}
				});
			}

			txtUsername.setText(username);
			txtUsernameTitle.setText(username);
			if (aboutMe.equals("")) {
				txtIntroduce.setTextColor(Color.GRAY);
				txtIntroduce.setText(getResources().getString(
						getResources().getIdentifier(
								"fg_mytimeline_aboutme_empty", "string",
								getPackageName())));
			} else {
				txtIntroduce.setTextColor(Color.BLACK);
				txtIntroduce.setText(aboutMe);
			}
			txtTotalPost.setText(totalPost + "");
			txtTotalFollow.setText(totalFollow + "");
			txtTotalFolower.setText(totalFollower + "");

			// The adapter is built over the restored list. Further pages continue from the
			// restored MY_TL_MIN_ID.
			mAdapter = new MyTimelineAdapter(
					this,
					getResources().getIdentifier("fg_timeline_item_layout",
							"layout", getPackageName()), mPost, this);
			list.setAdapter(mAdapter);
			// A saved path means an upload was pending, usually a camera capture that was under
			// way when the activity was destroyed. It is restarted here, and isCoverUpdated tells
			// onActivityResult not to send it again.
			if (filePath != null && !filePath.equals("")) {
				isCoverUpdated = true;
				try {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
						dialog = new ProgressDialog(MyTimelineActivity.this, 3);
					}
					else{
						dialog = new ProgressDialog(MyTimelineActivity.this);
					}
					dialog.setTitle("");
					dialog.setMessage(getResources().getString(
							getResources().getIdentifier("fg_processing", "string",
									getPackageName())));
					dialog.setIndeterminate(true);
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				new UserUpdateCoverAndAvatar(MyTimelineActivity.this, GlobalData
						.BASE_URL
						+ "/api/v1/apps/" + GlobalData.APP_ID
						+ "/user/" + GlobalData.USER_ID
						+ "/edit/?h="
						+ GlobalData.getAuthentication(), filePath, type).execute();
			}

		} else {
			// Fresh start: only the posts are requested, and the header info follows from their
			// callback.
			initializeGUI();
			// On API 11 and up the task runs on the thread-pool executor, and the extra "Test"
			// argument is passed as its parameter.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				new GetMyTimelinePost(MyTimelineActivity.this,
						GlobalData.BASE_URL
								+ "/api/v1/apps/" + GlobalData.APP_ID
								+ "/user/" + GlobalData.USER_ID
								+ "/post/" + GlobalData.USER_ID
								+ "/user_post/?h="
								+ GlobalData.getAuthentication())
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								"Test");
			} else {
				new GetMyTimelinePost(
						MyTimelineActivity.this,
						GlobalData.BASE_URL
								+ "/api/v1/apps/" + GlobalData.APP_ID
								+ "/user/" + GlobalData.USER_ID
								+ "/post/" + GlobalData.USER_ID
								+ "/user_post/?h="
								+ GlobalData.getAuthentication()).execute();
			}
		}
	}

	/*
	 * If user press back => pass result and close timeline activity
	 */
	@Override
	public void onBackPressed() {
		// Same result as the back icon in onClick: code 3 with the current avatar and name.
		Intent intent = new Intent();
		intent.putExtra("userAvatar", avatar);
		intent.putExtra("userName", username);
		setResult(3, intent);
		finish();
	}

	// Each entry of listJoined is an image URL, shown as a rounded square icon in the header row,
	// and as many are shown as fit. A null list throws at size().
	public void fillListJoinedThread(ArrayList<String> listJoined) {
		// Both sizes are converted to dp. Icons are squares of w - 16 dp, which leaves room for
		// the 8 dp top and bottom margins, plus a 5 dp left margin. Example: height 60 dp and
		// width 320 dp give sz 44 and num 320 / 44 = 7. The check 7*(44 + 5) = 343 > 320 then
		// lowers it to 6.
		int w = pxToDp(llListJoinedGroup.getHeight());
		int maxWidth = pxToDp(llListJoinedGroup.getWidth());
		// A height of exactly 16 dp divides by zero. Before the first layout pass both sizes are
		// 0, so num and MAX come out 0 and no icon is added. onCreate therefore posts this call
		// when it restores state.
		int num = maxWidth / (w - 16);
		// Icons are taken off until every icon and its left margin fit the width.
		while (num > 0 && num * (w - 16 + 5) > maxWidth) {
			num--;
		}
		// MAX caps the number of icons, so a longer list shows only its first MAX entries.
		final int MAX = num;
		int sz = w - 16;
		Log.printLog(2, GlobalData.getLogMessage(listJoined.size()
				+ " MAX=" + MAX));
		// Earlier icons are removed, so calls from the info callback and from onCreate never stack
		// rows.
		if (llListJoinedGroup.getChildCount() > 0) {
			llListJoinedGroup.removeAllViews();
		}
		// The two branches differ only in their loop bound: listJoined.size() when every entry
		// fits, MAX otherwise.
		if (listJoined.size() <= MAX) {
			for (int i = 0; i < listJoined.size(); i++) {
				ImageView img = new ImageView(MyTimelineActivity.this);
				// Sizes were worked out in dp and go back to pixels for the layout params.
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						dpToPx(sz), dpToPx(sz));
				// The 5 dp left and 8 dp top and bottom margins match the allowance made in the
				// size calculation above.
				param.setMargins(dpToPx(5), dpToPx(8), 0, dpToPx(8));
				img.setLayoutParams(param);
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				llListJoinedGroup.addView(img, i);
				DisplayImageOptions optionsST = new DisplayImageOptions.Builder()
						.cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnFail(
								getResources().getIdentifier(
										"fg_default_thread_icon_ss",
										"drawable", getPackageName()))
						.showImageForEmptyUri(
								getResources().getIdentifier(
										"fg_default_thread_icon_ss",
										"drawable", getPackageName()))
						.displayer(new RoundedBitmapDisplayer(10)).build();
				// Each icon falls back to the default thread icon on failure or for an empty URL,
				// with its corners rounded by 10.
				ImageLoader.getInstance().displayImage(listJoined.get(i), img,
						optionsST);
			}
		} else {
			// Only the first MAX entries are shown, and the rest of the list is not drawn.
			for (int i = 0; i < MAX; i++) {
				ImageView img = new ImageView(MyTimelineActivity.this);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						dpToPx(sz), dpToPx(sz));
				param.setMargins(dpToPx(5), dpToPx(8), 0, dpToPx(8));
				img.setLayoutParams(param);
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				llListJoinedGroup.addView(img, i);
				DisplayImageOptions optionsST = new DisplayImageOptions.Builder()
						.cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnFail(
								getResources().getIdentifier(
										"fg_default_thread_icon_ss",
										"drawable", getPackageName()))
						.showImageForEmptyUri(
								getResources().getIdentifier(
										"fg_default_thread_icon_ss",
										"drawable", getPackageName()))
						.displayer(new RoundedBitmapDisplayer(10)).build();
				ImageLoader.getInstance().displayImage(listJoined.get(i), img,
						optionsST);
			}
		}
	}

	public int pxToDp(int px) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Adding 0.5 before the int cast rounds to the nearest dp. Example: 121 px at density 2.0
		// gives 60.5 + 0.5 = 61.
		int dp = (int) ((px / displayMetrics.density) + 0.5);
		return dp;
	}

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Same rounding the other way. Example: 44 dp at density 1.5 gives 66 + 0.5, which
		// truncates to 66 px.
		int px = (int) ((dp * displayMetrics.density) + 0.5);
		return px;
	}

	/**
	 * Check user is delete post successful or not . If user is delete post
	 * successfully , refresh list item
	 * 
	 * @param postId
	 *            : Post ID of post is deleted
	 */
	public void callbackAfterDeletePost(boolean succ, String postId) {
		// On failure nothing is shown and the list is unchanged.
		if (succ) {
			Toast.makeText(
					MyTimelineActivity.this,
					getApplication().getResources().getIdentifier(
							"fg_delete_post_success", "string",
							getApplication().getPackageName()), 1000).show();
			// The row with the matching id is taken out of mPost, and the adapter is notified once
			// after the loop.
			for (int i = 0; i < mPost.size(); i++) {
				if (mPost.get(i).getId().equals(postId)) {
					mPost.remove(i);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Initialize variable for save instance state
	 */
	ArrayList<Post> mPost;
	// Page parsed by loadMoreListItems on its worker thread and read by returnRes on the UI
	// thread. It is null when the page failed or was dropped.
	ArrayList<Post> more;
	// Set while a load-more page is being fetched; touched only on the UI thread.
	boolean isLoadingMore = false;
	// Row that fillListJoinedThread fills with joined-thread icons.
	LinearLayout llListJoinedGroup;
	// Header values written by the info and update callbacks and saved in the instance state.
	// filePath is the camera file waiting to be uploaded, and is emptied after an upload ends or a
	// capture is cancelled.
	String avatar = "", cover = "", username = "", aboutMe = "",
			fileName = "", filePath = "";

	// Counts shown in the header, filled from the info response.
	int totalPost = 0, totalFollow = 0, totalFollower = 0;
	// Which image an upload replaces: 1 cover, 2 avatar. It is saved in the instance state so a
	// restarted upload keeps its kind.
	int type = 1;

	// Initialize REQUEST_IMAGE_CAPTURE = 1 for take pictures
	private final int REQUEST_IMAGE_CAPTURE = 1;

	// Initialize REQUEST_IMAGE_ALBUM = 2 for choose pictures in sdcard
	private final int REQUEST_IMAGE_ALBUM = 2;

	// Avatar position
	ImageView imgAvatar;

	// Cover position
	ImageView imgCover, imgBackToGame, imgHome;

	// Back button image view position
	ImageView imgBack;

	// Username text view position
	TextView txtUsername, txtUsernameTitle;

	// Introduce text position
	TextView txtIntroduce;

	// Total post text view position
	TextView txtTotalPost;

	// Total Follow text view position
	TextView txtTotalFollow;

	// Total Follower text view position
	TextView txtTotalFolower;

	// Joined-thread icon URLs from the info response. It is null until that response has arrived.
	ArrayList<String> joinedList;

	// Progress dialog shown during a cover or avatar upload and dismissed by its callback.
	ProgressDialog dialog;

	// Set when a pending upload is restarted after restoring state
	boolean isCoverUpdated = false;

	// llFollowing position
	LinearLayout llFollowing;

	// llFollower position
	LinearLayout llFollower;
	LinearLayout llListJoined;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Everything onCreate needs to redraw the screen without a request. The paging ids live in
		// static GlobalData, which a restarted process loses, so they are saved here too.
		super.onSaveInstanceState(outState);
		outState.putString("avatar", avatar);
		outState.putString("cover", cover);
		outState.putString("username", username);
		outState.putString("aboutMe", aboutMe);
		outState.putInt("totalPost", totalPost);
		outState.putInt("totalFollow", totalFollow);
		outState.putInt("totalFollower", totalFollower);
		outState.putString("fileUpload", filePath);
		outState.putParcelableArrayList("mPost", mPost);
		outState.putStringArrayList("joinedList", joinedList);
		outState.putString("MY_TL_MIN_ID", GlobalData.MY_TL_MIN_ID);
		outState.putString("MY_TL_MAX_ID", GlobalData.MY_TL_MAX_ID);
		outState.putInt("type", type);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports the activity's start to the EasyTracker analytics client. onStop reports its
		// stop.
		EasyTracker.getInstance(MyTimelineActivity.this).activityStart(this);
	}

	@Override
	public void onResume() {
		// When another screen has set the quit flag, this one closes as soon as it returns to the
		// front.
		if (GlobalData.isQuit) {
			finish();
		}
		super.onResume();
	}
	@Override
	public void onStop() {
		super.onStop();
		// GlobalData.isRunning is cleared whenever this activity stops, including when another
		// activity covers it.
		GlobalData.isRunning=false;
		EasyTracker.getInstance(MyTimelineActivity.this).activityStop(this);

	}
}
