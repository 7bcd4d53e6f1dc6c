/*
 * Shows the user's joined threads in a pull-to-refresh list, with a header that opens thread
 * creation and a footer progress bar for paging. newInstance passes the list in its arguments
 * under "lvJoinData", and onCreate reads it into myThreads and the adapter. onSaveInstanceState
 * writes the list back under the same key, so onActivityCreated can rebuild the adapter after the
 * fragment is recreated. Pull-to-refresh and end-of-list paging hand the list, the adapter and the
 * list view to background loaders. Clicking a row opens that thread's timeline.
 */
package jp.welvivo.frienger.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.pulltorefresh.library.PullToRefreshBase;
import com.android.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.HomeActivity;
import jp.welvivo.frienger.NewThreadActivity;
import jp.welvivo.frienger.ThreadTimeLineActivity;
import jp.welvivo.frienger.adapter.ListThreadAdapter;
import jp.welvivo.frienger.connect.GetNewThread;
import jp.welvivo.frienger.connect.LoadMoreThread;
import jp.welvivo.frienger.utils.Log;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class JoinThreadFragment extends Fragment
{
	/**
	 * Passed to the adapter and to GetNewThread, and the click handler indexes it by row position,
	 * so its order must match the adapter's rows.
	 */
	public ArrayList<jp.welvivo.frienger.baseclass.Thread>	myThreads;
	public ListThreadAdapter			myThreadAdapter;
	public PullToRefreshListView		lvListMyThread;
	public View							headerView, footerView;
	public ProgressBar					myThreadProgressBar;
	/**
	 * Event name sent through GlobalData.trackUserBehavior when a load-more starts.
	 */
	public final String					LOAD_MORE_MY_THREADS	= "Load more my threads in Home";

	/**
	 * The list goes into the arguments so the system can recreate the fragment with it.
	 */
	public static JoinThreadFragment newInstance(ArrayList<jp.welvivo.frienger.baseclass.Thread> listJoinThread)
	{
		JoinThreadFragment f = new JoinThreadFragment();

		Bundle args = new Bundle();
		args.putParcelableArrayList("lvJoinData", listJoinThread);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so lvListMyThread exists here. The saved list, with a new
		// adapter, replaces the one onCreate read from the arguments.
		if (savedInstanceState != null)
		{
			myThreads = savedInstanceState.getParcelableArrayList("lvJoinData");
			myThreadAdapter = new ListThreadAdapter(getActivity(), getActivity().getResources().getIdentifier("fg_thread_list_item", "layout",
					getActivity().getPackageName()), myThreads);
			lvListMyThread.setAdapter(myThreadAdapter);
		}

	} 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myThreads = getArguments().getParcelableArrayList("lvJoinData");
		// Layouts and ids throughout are resolved by name through getIdentifier at runtime, which
		// returns 0 when a name does not exist.
		myThreadAdapter = new ListThreadAdapter(getActivity(), getActivity().getResources().getIdentifier("fg_thread_list_item", "layout",
				getActivity().getPackageName()), myThreads);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(getActivity().getResources().getIdentifier("fg_home_join_fragment", "layout", getActivity().getPackageName()),
				container, false);

		lvListMyThread = (PullToRefreshListView) view.findViewById(getActivity().getResources()
				.getIdentifier("lvListMyThread", "id", getActivity().getPackageName()));

		footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getActivity().getResources()
				.getIdentifier("whitefooterlistview", "layout", getActivity().getPackageName()), null, false);

		headerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getActivity().getResources()
				.getIdentifier("fg_home_list_headerview", "layout", getActivity().getPackageName()), null, false);

		// Headers and footers go on the inner ListView and are added before the setAdapter call
		// below, which older Android versions require.
		ListView list = lvListMyThread.getRefreshableView();

		list.addFooterView(footerView);
		list.addHeaderView(headerView);

		// The progress bar lives in the footer layout and is found through the list; it stays
		// hidden until paging starts.
		myThreadProgressBar = (ProgressBar) list.findViewById(getActivity().getResources().getIdentifier("progressbar_more", "id",
				getActivity().getPackageName()));

		myThreadProgressBar.setVisibility(ProgressBar.INVISIBLE);

		lvListMyThread.setAdapter(myThreadAdapter);

		lvListMyThread.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					Intent i = new Intent(getActivity(), ThreadTimeLineActivity.class);
					Log.printLog(2, "act: " + getActivity().getLocalClassName());
					i.putExtra("threadId", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).getId());
					i.putExtra("threadName", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).getThreadName());
					i.putExtra("threadDes", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount())
							.getThreadDescription());
					i.putExtra("threadAvatar", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).getIcon());
					i.putExtra("threadBg", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).getCover());
					i.putExtra("threadAuthorId", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).getThreadAuthor()
							.getUserID());
					i.putExtra("threadAuthorAvatar", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount())
							.getThreadAuthor().getUserAvatar());
					i.putExtra("threadAuthorName", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount())
							.getThreadAuthor().getUserName());
					i.putExtra("timeUpdate", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).getTimeUpdate());
					i.putExtra("totalLike", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).getTotalLike());
					i.putExtra("totalDislike", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).getTotalDislike());
					i.putExtra("totalMember", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).getTotalMember());
					i.putExtra("totalPost", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).getTotalPost());
					i.putExtra("isJoined", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).isJoined());
					i.putExtra("isLiked", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).isLiked());
					i.putExtra("isDisliked", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).isDisliked());
					i.putExtra("threadType", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).getThreadType());
					i.putExtra("totalView", myThreads.get(position - lvListMyThread.getRefreshableView().getHeaderViewsCount()).getViewCount());
					// Started from the activity with request code 1, so the result goes to the
					// activity's onActivityResult, not to this fragment.
					getActivity().startActivityForResult(i, 1);
				}
				catch (Exception ie)
				{
					ie.printStackTrace();
				}
			}
		});

		// Set a listener to be invoked when the list should be refreshed.
		lvListMyThread.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{

				// executeOnExecutor exists from API 11. The thread pool lets the refresh run
				// alongside other AsyncTasks instead of waiting on the default serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					new GetNewThread(myThreads, 3, myThreadAdapter, lvListMyThread).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, "Test");
				}
				else
				{
					new GetNewThread(myThreads, 3, myThreadAdapter, lvListMyThread).execute();
				}
			}
		});

		lvListMyThread.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
		{

			@Override
			public void onLastItemVisible()
			{
				// The spinner is shown on every callback, even while a load is already running.
				myThreadProgressBar.setVisibility(ProgressBar.VISIBLE);
				// The host must be HomeActivity. Its flag is set before the worker starts, so
				// further last-item callbacks start no second load while the flag stays true.
				if (!((HomeActivity) getActivity()).checkLoadMoreInMyThreadList)
				{
					((HomeActivity) getActivity()).checkLoadMoreInMyThreadList = true;
					GlobalData.trackUserBehavior(LOAD_MORE_MY_THREADS, getActivity());
					LoadMoreThread loadMore = new LoadMoreThread(myThreadProgressBar, myThreadAdapter, lvListMyThread, 3,
							getActivity());
					// This is java.lang.Thread, not the thread model class; it runs the loader's
					// Runnable off the UI thread.
					Thread thread = new Thread(null, loadMore.loadMoreListItems);
					thread.start();
				}
			}

		});

		// Looked up in the header view, which belongs to the list rather than to the inflated
		// fragment layout.
		LinearLayout llCreateThread = (LinearLayout) headerView.findViewById(getActivity().getResources().getIdentifier("llCreateThread", "id",
				getActivity().getPackageName()));
		llCreateThread.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), NewThreadActivity.class);
				// Started from the activity, so request 2 comes back to HomeActivity's
				// onActivityResult.
				getActivity().startActivityForResult(intent, 2);
			}
		});
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under the same key the arguments use, and read back in onActivityCreated.
		outState.putParcelableArrayList("lvJoinData", myThreads);
	}
}
