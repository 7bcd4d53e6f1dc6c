/*
 * Shows a pull-to-refresh list of hot threads with a header that opens thread creation and a
 * footer holding a paging progress bar. The list arrives through newInstance arguments under the
 * key "lvPopularData"; onCreate builds the adapter from it, onCreateView builds the views and
 * attaches that adapter, and after re-creation onActivityCreated swaps in the list stored by
 * onSaveInstanceState. Pulling down runs GetNewThread, reaching the last row runs LoadMoreThread
 * on a background thread guarded by a flag on HomeActivity, and tapping a row opens the thread's
 * timeline with its details as extras.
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

/**
 * A Fragment that shows a list of hot threads
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PopularThreadFragment extends Fragment{
	
	/**
	 * Creates the fragment through arguments so the list survives the framework re-creating it
	 * with the no-argument constructor.
	 */
	public static PopularThreadFragment newInstance(ArrayList<jp.welvivo.frienger.baseclass.Thread> hotThreads) {
		PopularThreadFragment popular = new PopularThreadFragment();

		// Supply the thread list as an argument.
		Bundle args = new Bundle();
		args.putParcelableArrayList("lvPopularData", hotThreads);
		popular.setArguments(args);

		return popular;
	}
	
	public View headerView, footerView;
	public PullToRefreshListView hotThreadList;
	public ArrayList<jp.welvivo.frienger.baseclass.Thread> hotThreads;
	public ListThreadAdapter hotThreadAdapter;
	public ProgressBar hotThreadProgressBar;
	
	private final String LOAD_MORE_HOT_THREADS = "Load more hot threads in Home";
	
	// Must have default constructor
	public PopularThreadFragment() {
		super();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// After re-creation, reload the list saved by onSaveInstanceState under the same key the
		// arguments use, build a fresh adapter for it and attach it to the list.
		if (savedInstanceState != null) {
			// hotThreadList is already set here because onCreateView runs before
			// onActivityCreated.
			hotThreads = savedInstanceState.getParcelableArrayList("lvPopularData");
			hotThreadAdapter = new ListThreadAdapter(this.getActivity(), this.getActivity().getResources().getIdentifier("fg_thread_list_item", "layout", this.getActivity().getPackageName()), hotThreads);
			hotThreadList.setAdapter(hotThreadAdapter);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // onCreate runs again on re-creation, so the adapter is first built from the arguments and
	    // then replaced in onActivityCreated when saved state exists.
	    hotThreads = getArguments().getParcelableArrayList("lvPopularData");
	    hotThreadAdapter = new ListThreadAdapter(this.getActivity(), this.getActivity().getResources().getIdentifier("fg_thread_list_item", "layout", this.getActivity().getPackageName()), hotThreads);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    View view = inflater.inflate(this.getActivity().getResources().getIdentifier("fg_home_popular_fragment", "layout", this.getActivity().getPackageName()), container, false);
	    
	    hotThreadList = (PullToRefreshListView) view.findViewById(this.getActivity().getResources().getIdentifier("lvListHotThread", "id", this.getActivity().getPackageName()));
		ListView actualListView = hotThreadList.getRefreshableView();
		
		LayoutInflater fInflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = fInflater.inflate(this.getActivity().getResources().getIdentifier("whitefooterlistview", "layout", this.getActivity().getPackageName()), null, false);
		
		LayoutInflater hInflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = hInflater.inflate(this.getActivity().getResources().getIdentifier("fg_home_list_headerview", "layout", this.getActivity().getPackageName()), null, false);
		
		// Header and footer go on the inner ListView, and both are added before setAdapter, which
		// older ListView versions require.
		actualListView.addFooterView(footerView);
		actualListView.addHeaderView(headerView);
		// ListView's lookup also searches its header and footer views, which is how the footer's
		// progress bar is found here.
		hotThreadProgressBar = (ProgressBar) actualListView.findViewById(this.getActivity().getResources()
				.getIdentifier("progressbar_more", "id", this.getActivity().getPackageName()));
		hotThreadProgressBar.setVisibility(View.INVISIBLE);
		
		hotThreadList.setAdapter(hotThreadAdapter);
		
		hotThreadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Intent intent = new Intent(getActivity(), ThreadTimeLineActivity.class);
					// Subtracting the inner list's header count maps a row to its index in
					// hotThreads; with one header, position 1 reads hotThreads.get(0), while a
					// header or footer tap gives an index outside the list and the exception is
					// caught below.
					intent.putExtra("threadId", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).getId());
					intent.putExtra("threadName", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).getThreadName()); 
					intent.putExtra("threadDes", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).getThreadDescription());
					intent.putExtra("threadAvatar", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).getIcon());
					intent.putExtra("threadBg", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).getCover());
					intent.putExtra("threadAuthorId", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).getThreadAuthor().getUserID());
					intent.putExtra("timeUpdate", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).getTimeUpdate());
					intent.putExtra("totalLike", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).getTotalLike());
					intent.putExtra("totalDislike", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).getTotalDislike());
					intent.putExtra("totalMember", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).getTotalMember());
					intent.putExtra("totalPost", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).getTotalPost());
					intent.putExtra("isJoined", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).isJoined());
					intent.putExtra("isLiked", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).isLiked());
					intent.putExtra("isDisliked", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).isDisliked());
					intent.putExtra("threadType", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).getThreadType());
					intent.putExtra("totalView", hotThreads.get(position - hotThreadList.getRefreshableView().getHeaderViewsCount()).getViewCount());
					// Started from the activity, so the result for request code 1 reaches the
					// activity's onActivityResult, not this fragment.
					getActivity().startActivityForResult(intent, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		hotThreadList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// On Honeycomb and later the task runs on the thread pool executor instead of the
				// default serial executor, so it does not wait behind other AsyncTasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new GetNewThread(hotThreads, 1, hotThreadAdapter, hotThreadList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Test");
				} else {
					new GetNewThread(hotThreads, 1, hotThreadAdapter, hotThreadList).execute();
				}
			}
		});

		hotThreadList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// The bar is shown on each last-row event, but a load starts only while
				// HomeActivity's checkLoadMoreInHotThreadList is false; this fragment only sets
				// the flag, so it must be cleared elsewhere before another page can load.
				hotThreadProgressBar.setVisibility(View.VISIBLE);
				// The cast requires the host activity to be HomeActivity.
				if (((HomeActivity)getActivity()).checkLoadMoreInHotThreadList == false) {
					((HomeActivity)getActivity()).checkLoadMoreInHotThreadList = true;
					GlobalData.trackUserBehavior(LOAD_MORE_HOT_THREADS, getActivity());
					LoadMoreThread loadMoreListItems = new LoadMoreThread(hotThreadProgressBar, hotThreadAdapter, hotThreadList, 1, getActivity());
					// The domain class is always written fully qualified, so Thread here is
					// java.lang.Thread, running the task's runnable off the UI thread.
					new Thread(null, loadMoreListItems.loadMoreListItems).start();
				}
			}
		});
		LinearLayout llCreateThread = (LinearLayout) headerView.findViewById(getActivity().getResources().getIdentifier("llCreateThread", "id", getActivity().getPackageName()));
		llCreateThread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), NewThreadActivity.class);
				// Started from the activity, so the result for request code 2 is routed to
				// HomeActivity's onActivityResult.
				getActivity().startActivityForResult(intent, 2);
			}
		});
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key as the arguments so onActivityCreated can read it back.
		outState.putParcelableArrayList("lvPopularData", hotThreads);
	}
}
