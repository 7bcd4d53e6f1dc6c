/*
 * Shows the home screen's list of newest threads, with pull-to-refresh, load-more on scroll and a
 * header button for creating a thread. The list arrives as a fragment argument from newInstance,
 * and onCreate builds the adapter over it. onCreateView wires the list, its header and footer
 * views, and the listeners. After a restart, onActivityCreated swaps in the copy that
 * onSaveInstanceState stored under the same key. The refresh task and the load-more runnable both
 * get the same adapter and list view, and load-more is gated by a flag held on HomeActivity.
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

@TargetApi(11)
public class NewThreadFragment extends Fragment {
	public ArrayList<jp.welvivo.frienger.baseclass.Thread> newThreads;
	public ListThreadAdapter newThreadAdapter;
	public View footerView,headerView;
	public ProgressBar newThreadProgressBar;
	public PullToRefreshListView newThreadList;
	/**
	 * Event name passed to GlobalData.trackUserBehavior each time the end of the list comes into
	 * view.
	 */
	public final String LOAD_MORE_NEW_THREADS = "Load more new threads in Home";

	/**
	 * Fragments must be made here, because onCreate reads the list back from these arguments.
	 */
	public static NewThreadFragment newInstance( ArrayList<jp.welvivo.frienger.baseclass.Thread> lv ) {

		NewThreadFragment fragment = new NewThreadFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("lvNewData", lv);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs only after a restart. The saved list replaces the one from the arguments, and a
		// fresh adapter is set on newThreadList, which onCreateView has already assigned by now.
		if (savedInstanceState != null) {
			newThreads = savedInstanceState.getParcelableArrayList("lvNewData");
			newThreadAdapter = new ListThreadAdapter(getActivity(),getActivity().getResources().getIdentifier("fg_thread_list_item", "layout", getActivity().getPackageName()), newThreads);
			newThreadList.setAdapter(newThreadAdapter);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		newThreads =   getArguments().getParcelableArrayList("lvNewData");
		newThreadAdapter = new ListThreadAdapter(getActivity(),getActivity().getResources().getIdentifier("fg_thread_list_item", "layout", getActivity().getPackageName()), newThreads);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(getActivity().getResources().getIdentifier("fg_home_new_fragment", "layout",getActivity().getPackageName()), container, false);
		newThreadList = (PullToRefreshListView)view.findViewById(getActivity().getResources().getIdentifier("lvListNewThread", "id",getActivity().getPackageName()));
		ListView lv = newThreadList.getRefreshableView();
		LayoutInflater inflatter = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflatter.inflate(getActivity().getResources().getIdentifier("whitefooterlistview", "layout",getActivity().getPackageName()), null,false);
		headerView=((LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getActivity().getResources().getIdentifier("fg_home_list_headerview", "layout",getActivity().getPackageName()), null,false);
		// Header and footer are added before setAdapter, because older ListView versions reject
		// header or footer views added after an adapter is set.
		lv.addFooterView(footerView);
		lv.addHeaderView(headerView);
		// The progress bar lives in the footer, and the list can find it only because the footer
		// was attached above. It stays hidden until the end of the list is reached.
		newThreadProgressBar = (ProgressBar) lv.findViewById(getActivity().getResources().getIdentifier("progressbar_more", "id",getActivity().getPackageName()));
		newThreadProgressBar.setVisibility(View.INVISIBLE);
		newThreadList.setAdapter(newThreadAdapter);

		newThreadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				try{
					Intent i=new Intent(getActivity(),ThreadTimeLineActivity.class);
					// Positions include the list's header views, so the header count is subtracted
					// to get the index into newThreads. With two headers, a tap at position 2
					// reads newThreads.get(0). A tap on a header gives a negative index, and a tap
					// on the footer gives one equal to the size. Both throw and are only printed,
					// so nothing opens.
					i.putExtra("threadId",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).getId());
					i.putExtra("threadName",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).getThreadName());
					i.putExtra("threadDes",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).getThreadDescription());
					i.putExtra("threadAvatar",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).getIcon());
					i.putExtra("threadBg",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).getCover());
					i.putExtra("threadAuthorId",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).getThreadAuthor().getUserID());
					i.putExtra("timeUpdate",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).getTimeUpdate());
					i.putExtra("totalLike",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).getTotalLike());
					i.putExtra("totalDislike",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).getTotalDislike());
					i.putExtra("totalMember",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).getTotalMember());

					i.putExtra("totalPost",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).getTotalPost());
					i.putExtra("isJoined",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).isJoined());
					i.putExtra("isLiked",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).isLiked());
					i.putExtra("isDisliked",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).isDisliked());
					i.putExtra("threadType",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).getThreadType());
					i.putExtra("totalView",newThreads.get(position-newThreadList.getRefreshableView().getHeaderViewsCount()).getViewCount());
					// Started from the activity rather than the fragment, so HomeActivity's
					// onActivityResult receives request code 1.
					getActivity().startActivityForResult(i, 1);	
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});

		newThreadList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// From Honeycomb on, the refresh task runs on the thread pool instead of queuing
				// behind other AsyncTasks.
				if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB)
					new GetNewThread(newThreads, 2, newThreadAdapter, newThreadList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Test");
				else
					new GetNewThread(newThreads, 2, newThreadAdapter, newThreadList).execute();
			}
		});
		newThreadList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// 0 is View.VISIBLE. The footer spinner shows on every scroll to the end, even
				// when a load is already running.
				newThreadProgressBar.setVisibility(0);
				GlobalData.trackUserBehavior(LOAD_MORE_NEW_THREADS, getActivity());
				// The HomeActivity flag keeps a second load from starting. It is set here before
				// the background thread starts and is never cleared in this class.
				if(!((HomeActivity)getActivity()).checkLoadMoreInNewThreadList){
					((HomeActivity)getActivity()).checkLoadMoreInNewThreadList=true;
					Runnable loadMoreListItems = new LoadMoreThread(newThreadProgressBar, newThreadAdapter, newThreadList, 2,getActivity()).loadMoreListItems;
					// Thread here is java.lang.Thread, because the thread model class is always
					// written with its full package name.
					Thread thread =  new Thread(null, loadMoreListItems);
					thread.start(); 
				}
			}
		});

		// The create-thread button sits in the header view, so it is looked up there rather than
		// in the fragment layout.
		LinearLayout llCreateThread = (LinearLayout)headerView.findViewById(getActivity().getResources().getIdentifier("llCreateThread", "id",getActivity().getPackageName()));
		llCreateThread.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i=new Intent(getActivity(),NewThreadActivity.class);
				// Started from the activity, so HomeActivity's onActivityResult gets request code 2.
				getActivity().startActivityForResult(i,2);
			}

		});
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same key as the arguments, and onActivityCreated reads this key back after a
		// restart.
		outState.putParcelableArrayList("lvNewData", newThreads);
	}

}
