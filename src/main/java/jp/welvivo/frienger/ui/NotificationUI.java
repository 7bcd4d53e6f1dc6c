/*
 * Binds a notification popup's list to its adapter and handles taps, paging and the empty case.
 * The constructor finds the list inside the popup, gives it a footer holding a hidden progress
 * bar, and setView either wires the list or shows an empty-list dialog. A tap starts a
 * ViewNotification task for that notification. callbackFromViewNotification opens the screen for
 * the notification's type, lowers the global unread count and marks the matching adapter row as
 * viewed. Scrolling to the end starts a LoadMoreNotification task, guarded by checkLoadMore, which
 * updateView clears after appending the new rows.
 */
package jp.welvivo.frienger.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.OtherTimelineActivity;
import jp.welvivo.frienger.PostDetailActitity;
import jp.welvivo.frienger.PrivacyTermActivity;
import jp.welvivo.frienger.ThreadTimeLineActivity;
import jp.welvivo.frienger.adapter.NotificationAdapter;
import jp.welvivo.frienger.baseclass.Notification;
import jp.welvivo.frienger.connect.LoadMoreNotification;
import jp.welvivo.frienger.connect.ViewNotification;
import jp.welvivo.frienger.utils.Log;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationUI {
	public ListView notifyList;
	PopupWindow notify;
	Context context;
	NotificationAdapter mAdapter;
	View footerView;
	ProgressBar progressBar;
	private boolean loadMore, checkLoadMore;
	
	public static final int FROM_HOME = 1;
	public static final int FROM_THREAD_TIMELINE = 2;
	/**
	 * Either FROM_HOME or FROM_THREAD_TIMELINE; it only selects which load-more event is tracked.
	 */
	int mode;
	
	private final String LOAD_MORE_NOTIFICATION_IN_HOME = "Load more notifications in Home";
	private final String LOAD_MORE_NOTIFICATION_IN_THREADTIMELINE = "Load more notifications in ThreadTimeline";
	
	public NotificationUI(Context con, PopupWindow pop, NotificationAdapter mAdapter, int mode) {
		this.context = con;
		this.notify = pop;
		this.mode = mode;
		// Views, layouts and strings throughout are looked up by resource name at runtime through
		// getIdentifier rather than through generated R constants.
		notifyList = (ListView) this.notify.getContentView().findViewById(con.getResources().getIdentifier("notification_list", "id", con.getPackageName()));
		Log.printLog(2, "" + notifyList);
		this.mAdapter = mAdapter;
		Log.printLog(2, "size: " + this.mAdapter.getCount());
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(con.getResources().getIdentifier("whitefooterlistview", "layout", con.getPackageName()), null, false);
		
		// The popup may be reused by several instances, so the footer is added only once; a later
		// instance finds the progress bar already in the list instead of in its own freshly
		// inflated footer.
		if (notifyList.getFooterViewsCount() == 0) {
			progressBar = (ProgressBar) footerView.findViewById(con.getResources().getIdentifier("progressbar_more", "id", con.getPackageName()));
			notifyList.addFooterView(footerView);
		} else {
			progressBar = (ProgressBar) notifyList.findViewById(con.getResources().getIdentifier("progressbar_more", "id", con.getPackageName()));
		}
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	@SuppressWarnings("deprecation")
	public void callbackFromViewNotification(Notification n, boolean request) {
		// When request is false the call has no effect.
		if (request) {
			// open the screen that matches the notification type
			switch (n.getType()) {
			case 1:
			case 3:
			case 4:
			case 5:
				Intent intent = new Intent(context, ThreadTimeLineActivity.class);
				intent.putExtra("threadId", n.getObj_event());
				context.startActivity(intent);
				break;
				
			case 2:
			case 6:
			case 7:
			case 9:
			case 14:
			case 16:
				Intent intent2 = new Intent(context, PostDetailActitity.class);
				intent2.putExtra("postId", n.getObj_event());
				context.startActivity(intent2);
				break;
				
			case 10:
			case 11:
			case 12:
			case 13:
				Intent intent3 = new Intent(context, OtherTimelineActivity.class);
				intent3.putExtra("userId", n.getObj_event());
				context.startActivity(intent3);
				break;
				
			case 100:
				Intent intent4 = new Intent(context, PrivacyTermActivity.class);
				intent4.putExtra("type", PrivacyTermActivity.NOTIFY_FROM_ADMIN);
				intent4.putExtra("url", n.getObj_event());
				context.startActivity(intent4);
				break;

			// Unknown types open no screen, but the unread count and viewed flag below are still
			// updated.
			default:
				break;
			}	

			// Only an unread notification lowers the count, and never below zero: a count of 3
			// becomes 2, while a count of 0 stays 0.
			if (n.getViewed() == 0 && GlobalData.NOTIFICATION_NUMBER > 0) {
				GlobalData.NOTIFICATION_NUMBER--;
			}
			
			// change the item in mAdapter
			for (int j = 0; j < mAdapter.getCount(); j++) {
				// Rows are matched by id, and a row is marked only when both it and n were still
				// unviewed.
				if (mAdapter.getItem(j).getId().equals(n.getId()) && 
						mAdapter.getItem(j).getViewed() == 0 &&
						n.getViewed() == 0) {
					mAdapter.getItem(j).setViewed(1);
				}
			}

			// Redraws the list so the row shows its new viewed state.
			mAdapter.notifyDataSetChanged();
		}
	}

	public Context getContext() {
		return this.context;
	}
	
	public void setCheckLoadMore(boolean j) {
		this.checkLoadMore = j;
	}
	
	@SuppressWarnings("deprecation")
	public void setView() {
		if (mAdapter.getCount() > 0) {
			notifyList.setAdapter(mAdapter);
			
			notifyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// Clicked positions include header rows, so the header count is
						// subtracted; with one header, position 3 is adapter item 2.
						Notification n = mAdapter.getItem(position - notifyList.getHeaderViewsCount());
						// The request path is built from the global base URL, app id, user id and
						// notification id, with the value of GlobalData.getAuthentication() in the
						// h query parameter.
						String domain = GlobalData.BASE_URL + "/api/v1/apps/" + GlobalData.APP_ID
								+ "/user/" + GlobalData.USER_ID + "/notifications/" + n.getId()
								+ "/view/?h=" + GlobalData.getAuthentication();
						ViewNotification vn = new ViewNotification(domain, NotificationUI.this, n);
						vn.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			notifyList.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// True once the last visible row is within one of the end: first 10, visible
					// 8, total 19 gives 18 >= 18, so true.
					loadMore = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Loading is checked only when scrolling stops, so a fling past the end starts
					// at most one request.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && loadMore) {
						progressBar.setVisibility(View.VISIBLE);
						// The bar is shown on every idle stop at the end, but checkLoadMore lets
						// only one request run until it is cleared; other mode values still load
						// but track nothing.
						if (checkLoadMore == false) {
							if (mode == FROM_HOME) {
								GlobalData.trackUserBehavior(LOAD_MORE_NOTIFICATION_IN_HOME, context);
							} else if (mode == FROM_THREAD_TIMELINE) {
								GlobalData.trackUserBehavior(LOAD_MORE_NOTIFICATION_IN_THREADTIMELINE, context);
							}
							checkLoadMore = true;
							LoadMoreNotification loadMore = new LoadMoreNotification(mAdapter, NotificationUI.this);
							loadMore.execute();
						}
					}
				}
			});
		} else {
			AlertDialog.Builder builder;
			// Honeycomb and later get the dialog themed with Holo Light through a
			// ContextThemeWrapper.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light));
			} else {
				builder = new AlertDialog.Builder(context);
			}
			
			// Title and message take resource ids, while the button label is resolved to a string
			// first.
			builder.setTitle(context.getResources().getIdentifier("fg_notification_empty_title", "string", context.getPackageName()));
			builder.setMessage(context.getResources().getIdentifier("fg_notification_empty_message", "string", context.getPackageName()));
			builder.setPositiveButton(context.getString(context.getResources().getIdentifier("fg_btnOK", "string", context.getPackageName())), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Appends the fetched rows; an empty list still hides the bar and clears checkLoadMore, so a
	 * later scroll can retry.
	 */
	public void updateView(ArrayList<Notification> moreList) {
		if (moreList.size() > 0) {
			for (int i = 0; i < moreList.size(); i++) {
				mAdapter.add(moreList.get(i));
			}
		}
		
		progressBar.setVisibility(View.INVISIBLE);
		mAdapter.notifyDataSetChanged();
		setCheckLoadMore(false);
	}
}
