/*
 * Lists the current user's followers so that several can be ticked and invited into the thread
 * whose id comes in the "threadId" extra. onCreate builds the list URL and starts
 * GetListUserFollowing, whose result arrives in callbackAfterGetListUserFollowing; that binds
 * ListUserInviteAdapter and wires item taps, text filtering and paging. Reaching the last row runs
 * loadMoreListItems on a new thread, which fetches the next page from
 * GlobalData.INVITE_FRIEND_MIN_ID and hands entries to the UI thread, where returnRes appends
 * them. Send collects the ticked user ids and starts InviteFriend, and callbackAfterInviteFriend
 * closes the screen on success.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pulltorefresh.library.PullToRefreshBase;
import com.android.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import jp.welvivo.frienger.adapter.ListUserInviteAdapter;
import jp.welvivo.frienger.baseclass.UserInvite;
import jp.welvivo.frienger.connect.GetListUserFollowing;
import jp.welvivo.frienger.connect.InviteFriend;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class InviteFriendActivity extends Activity implements View.OnClickListener {
	PullToRefreshListView list;
	ImageView btnBack;
	Button btnSend;
	CheckBox selectAll;
	LinearLayout llKensaku;
	public String threadId;
	/**
	 * Number of ticked users, kept in step by updateCount; the Send background is inactive only
	 * when it is 0.
	 */
	public int chooseNum = 0;
	EditText edtUserChosen;
	ArrayList<UserInvite> mUser;
	ListUserInviteAdapter mAdapter;
	ProgressBar progress;

	View footerView;

	/**
	 * Page of new users gathered during a load and appended by returnRes; a fresh list is made for
	 * each load.
	 */
	ArrayList<UserInvite> more;

	TextView txtNofriend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GlobalData.application = this;
		setContentView(getApplication().getResources().getIdentifier(
				"fg_invite_friend_layout", "layout",
				getApplication().getPackageName()));
		// Keeps the keyboard hidden when the screen opens, even though edtUserChosen is an
		// editable field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		try {
			Bundle bdTmp = getIntent().getExtras();
			threadId = bdTmp.getString("threadId");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		list = (PullToRefreshListView) findViewById(getResources()
				.getIdentifier("listFollowing", "id", getPackageName()));
		selectAll = (CheckBox) findViewById(getResources().getIdentifier(
				"cbAllFriend", "id", getPackageName()));
		selectAll.setOnClickListener(this);
		svChosen = (ScrollView) findViewById(getResources().getIdentifier(
				"svChosen", "id", getPackageName()));
		edtUserChosen = (EditText) findViewById(getResources().getIdentifier(
				"edtUserChosen", "id", getPackageName()));
		edtUserChosen.setText("");
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(getApplication().getResources()
				.getIdentifier("footerlistview", "layout",
						getApplication().getPackageName()),
				null, false);
		list.getRefreshableView().addFooterView(footerView);
		progress = (ProgressBar) findViewById(getResources().getIdentifier(
				"progressbar_more", "id", getPackageName()));
		progress.setVisibility(View.INVISIBLE);

		llKensaku = (LinearLayout) findViewById(getResources().getIdentifier(
				"llKensaku", "id", getPackageName()));
		llKensaku.setVisibility(View.VISIBLE);

		btnBack = (ImageView) findViewById(getResources().getIdentifier(
				"btnBack", "id", getPackageName()));
		btnBack.setOnClickListener(this);

		btnSend = (Button) findViewById(getResources().getIdentifier("btnSend",
				"id", getPackageName()));
		btnSend.setOnClickListener(this);

		txtNofriend = (TextView) findViewById(getResources().getIdentifier(
				"txtNofriend", "id", getPackageName()));
		txtNofriend.setVisibility(View.INVISIBLE);
		// First page: the same endpoint the paging uses but without the index parameter; USER_ID
		// appears in two path segments.
		String listUserFriendUrl = GlobalData.BASE_URL + "/api/v1/apps/"
				+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
				+ "/list_follower/" + GlobalData.USER_ID + "/?h="
				+ GlobalData.getAuthentication();
		new GetListUserFollowing(InviteFriendActivity.this, listUserFriendUrl)
				.execute();

	}

	/**
	 * Does nothing when status is false, so the list stays empty and no listeners are attached; an
	 * empty result shows txtNofriend but still binds the adapter.
	 */
	public void callbackAfterGetListUserFollowing(boolean status,
			ArrayList<UserInvite> mUser) {
		if (status) {
			this.mUser = mUser;
			if (this.mUser.size() <= 0)
				txtNofriend.setVisibility(View.VISIBLE);
			mAdapter = new ListUserInviteAdapter(
					this,
					getResources()
							.getIdentifier("fg_user_list_item_following_layout",
									"layout", getPackageName()),
					this.mUser, InviteFriendActivity.this);
			list.setAdapter(mAdapter);

			// Pull-to-refresh is off; only the last-item listener loads more rows.
			list.setPullToRefreshEnabled(false);
			list.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

				@Override
				public void onLastItemVisible() {
					// isLoadingMore stops a second fetch from starting while one runs; returnRes
					// clears it after every fetch, failed or not, since it is posted after the
					// try/catch.
					if (isLoadingMore)
						return;
					isLoadingMore = true;
					GlobalData.trackUserBehavior(LOAD_MORE_FRIEND,
							InviteFriendActivity.this);
					progress.setVisibility(View.VISIBLE);
					Thread loadMore = new Thread(null, loadMoreListItems);
					loadMore.start();
				}
			});
			list.getRefreshableView().setItemsCanFocus(false);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// List positions include header rows, so the header count is subtracted; an
					// adjusted position at or past the adapter count (the footer) is ignored. E.g.
					// with 1 header and 5 users, position 6 gives 5 and returns.
					if (arg2 - list.getRefreshableView().getHeaderViewsCount() >= mAdapter.getCount())
						return;
					// Flips the tick on the tapped user, moves chooseNum by one in the same
					// direction and redraws the rows.
					if (mAdapter
							.getItem(
									arg2
											- list.getRefreshableView()
													.getHeaderViewsCount())
							.isTicked()) {
						mAdapter.getItem(
								arg2
										- list.getRefreshableView()
												.getHeaderViewsCount()).setTicked(
								false);
						updateCount(false);
						mAdapter.notifyDataSetChanged();

					} else {
						mAdapter.getItem(
								arg2
										- list.getRefreshableView()
												.getHeaderViewsCount()).setTicked(
								true);
						updateCount(true);
						mAdapter.notifyDataSetChanged();
					}

				}

			});
			edtUserChosen.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					Log.printLog(2, "s=" + s);
					// Each change filters the adapter by the whole field text.
					mAdapter.getFilter().filter(s);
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

	/**
	 * On failure nothing happens and the screen stays open.
	 */
	public void callbackAfterInviteFriend(boolean status) {
		if (status) {
			Toast.makeText(
					InviteFriendActivity.this,
					getResources()
							.getIdentifier("fg_invite_friend_success",
									"string",
									getApplication().getPackageName()),
					1000).show();
			InviteFriendActivity.this.finish();
		}
	}

	/**
	 * Sets the Send background from the given flag without touching chooseNum.
	 */
	public void changeButtonWhenSelectAll(boolean isSelected) {
		if (isSelected) {
			btnSend.setBackgroundResource(getResources().getIdentifier(
					"fg_buton_send_style", "drawable", getPackageName()));
		} else {
			btnSend.setBackgroundResource(getResources().getIdentifier(
					"fg_upper_menu_send_button_inactive", "drawable",
					getPackageName()));
		}
	}

	/**
	 * Returns ids of ticked users in mUser order; empty before the first list load, which makes
	 * Send do nothing.
	 */
	public ArrayList<String> getListUserInvite() {
		ArrayList<String> listIdInvite = new ArrayList<String>();
		if (mUser == null)
			return listIdInvite;
		for (int i = 0; i < mUser.size(); i++) {
			if (mUser.get(i).isTicked()) {
				listIdInvite.add(mUser.get(i).getUserID());
			}
		}
		return listIdInvite;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == getResources()
				.getIdentifier("btnBack", "id", getPackageName())) {
			InviteFriendActivity.this.finish();
		} else if (id == getResources().getIdentifier("btnSend", "id",
				getPackageName())) {
			ArrayList<String> listUserInvite = getListUserInvite();
			if (listUserInvite.size() > 0) {
				String threadUrl = GlobalData.BASE_URL + "/api/v1/apps/"
						+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
						+ "/friend/group/" + threadId + "/invite/?h="
						+ GlobalData.getAuthentication();
				new InviteFriend(InviteFriendActivity.this, threadUrl,
						listUserInvite).execute();
			}
		} else if (id == getResources().getIdentifier("cbAllFriend", "id",
				getPackageName())) {
			// Before the list has loaded, the checkbox is unticked again and the click is ignored.
			if (mAdapter == null) {
				selectAll.setChecked(false);
				return;
			}
			// isSelectAll, not the checkbox state, decides between selecting and unselecting, so
			// each click alternates the two.
			if (!isSelectAll) {
				mAdapter.selectAll();
				isSelectAll = true;
			} else {
				mAdapter.unSelectAll();
				isSelectAll = false;
			}
		}

	}

	ScrollView svChosen;

	/**
	 * Keeps edtUserChosen as a ", "-separated list of names: adding appends, with a separator only
	 * when the field is non-empty, and removing drops only the first part equal to nameStr, so "a,
	 * b, a" minus "a" gives "b, a". Setting the text fires the watcher, which refilters the
	 * adapter.
	 */
	public void updateTextViewChosen(String nameStr, boolean isSelected) {
		Log.printLog(2, "NAme : " + nameStr + " isSelected :"
				+ isSelected);
		String tmp = edtUserChosen.getText().toString();
		if (isSelected) {
			if (tmp.equals("")) {
				tmp += nameStr;
			} else {
				tmp += ", ";
				tmp += nameStr;
			}
			edtUserChosen.setText(tmp);
		} else {
			// contains only screens the text; if nameStr occurs only inside a longer part, no part
			// matches and the text is rebuilt unchanged, e.g. "ab, c" minus "a" stays "ab, c".
			if (tmp.contains(nameStr)) {
				String tempStr = nameStr + ", ";
				Log.printLog(2, tempStr);
				String[] parts = tmp.split(", ");
				StringBuilder sb = new StringBuilder();
				boolean removed = false;
				for (String part : parts) {
					if (!removed && part.equals(nameStr)) {
						removed = true;
						continue;
					}
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(part);
				}
				tmp = sb.toString();
			}
			edtUserChosen.setText(tmp);
		}

	}

	/**
	 * E.g. ticking two users then unticking one leaves 1 and the active style; unticking the other
	 * gives 0 and the inactive style.
	 */
	public void updateCount(boolean isAdd) {
		if (isAdd) {
			chooseNum++;
		} else {
			chooseNum--;
		}
		if (chooseNum == 0)
			btnSend.setBackgroundResource(getResources().getIdentifier(
					"fg_upper_menu_send_button_inactive", "drawable",
					getPackageName()));
		else {
			btnSend.setBackgroundResource(getResources().getIdentifier(
					"fg_buton_send_style", "drawable", getPackageName()));
		}
	}

	boolean isSelectAll = false;

	boolean isLoadingMore = false;

	/**
	 * Label passed to GlobalData.trackUserBehavior each time a page load starts.
	 */
	private final String LOAD_MORE_FRIEND = "Load more friends in Invite";

	/**
	 * Runs on its own thread, so the GlobalData.getDataFromServer call stays off the UI thread; an
	 * error in fetching or parsing is logged, the refresh state is reset, and returnRes is posted
	 * either way.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			more = new ArrayList<UserInvite>();
			String mUrl = GlobalData.BASE_URL + "/api/v1/apps/"
					+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
					+ "/list_follower/" + GlobalData.USER_ID + "/?h="
					+ GlobalData.getAuthentication() + "&index="
					+ GlobalData.INVITE_FRIEND_MIN_ID;
			String temp = GlobalData.getDataFromServer(mUrl, InviteFriendActivity.this);
			Log.printLog(2, "MORE : " + temp);
			try {
				JSONArray array = new JSONArray(temp);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					final String id = obj.getString("oid");
					final String avatar = obj.getString("avatar");
					final String name = obj.getString("name");
					final boolean isFollow = obj.getBoolean("is_follow");
					final UserInvite f = new UserInvite(id, name, avatar, isFollow);

					// Duplicate checks and adapter edits are posted to the UI thread; an id
					// already in the adapter updates that row in place instead of being added to
					// more.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							int checkExsisted = checkUserIdExisted(id);
							if (checkExsisted == -1) {
								more.add(f);
							} else {
								mAdapter.getItem(checkExsisted).setUserAvatar(avatar);
								mAdapter.getItem(checkExsisted).setUserName(name);
								mAdapter.getItem(checkExsisted).setFollow(isFollow);
							}
						}
					});

					// The offset grows once per page by the number of entries parsed: 20 entries
					// at index 40 move it to 60. An error before the last entry leaves it
					// unchanged.
					if (i == array.length() - 1) {
						GlobalData.INVITE_FRIEND_MIN_ID += array.length();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						list.onRefreshComplete();
						try {
							progress.setVisibility(View.INVISIBLE);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
			// Posted after the per-entry runnables, so it runs after them on the UI queue and sees
			// every entry they added to more.
			runOnUiThread(returnRes);
		}
	};

	/**
	 * Linear search by user id over the adapter's current items, returning the position or -1.
	 */
	public int checkUserIdExisted(String userId) {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (mAdapter.getItem(i).getUserID().equals(userId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Appends the collected page, hides the spinner, ends the refresh state and clears
	 * isLoadingMore so the next last-item event can load again.
	 */
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {
			if (more != null && more.size() > 0) {
				for (int i = 0; i < more.size(); i++) {
					mAdapter.add(more.get(i));
				}
			}
			progress.setVisibility(View.INVISIBLE);
			mAdapter.notifyDataSetChanged();
			list.onRefreshComplete();
			isLoadingMore = false;
		}
	};
}
