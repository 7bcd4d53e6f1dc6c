/*
 * Lets the user pick a category from a tree fetched from the server, one tree level per instance
 * of this activity. onCreate reads the parent categoryId extra and asks GetListCategory for the
 * root list (empty id) or that parent's children. callbackAfterGetCategory takes the fetched list
 * and a success flag and binds it to the ListView. Tapping a category that has children opens
 * another instance for result, and tapping a leaf returns its id and name with result code 0.
 * onActivityResult forwards a child's answer upward, so each level of the chain closes with the
 * same answer.
 */
package jp.welvivo.frienger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import jp.welvivo.frienger.adapter.ListCategoryAdapter;
import jp.welvivo.frienger.baseclass.Category;
import jp.welvivo.frienger.connect.GetListCategory;

@SuppressLint("ShowToast")
public class SelectCategoryActivity extends Activity implements OnClickListener {
	ImageView imgBack, imgBackToGame;
	ListView list;
	
	boolean hasChild = false;
	/**
	 * An empty id means the root level; a child level receives both values through its extras.
	 */
	String categoryId ="", categoryName = "";
	
	ArrayList<Category> mCategories;
	ListCategoryAdapter mAdapter;
	
	/**
	 * Public entry point for the fetched list; result false shows a failure toast and leaves the
	 * list empty.
	 */
	public void callbackAfterGetCategory (ArrayList<Category> categories, boolean result){
		if (result){
			mCategories = categories;
			// The adapter is rebuilt from the fetched list each time this runs.
			mAdapter = new ListCategoryAdapter(this, (Integer)getApplication()
					.getResources().getIdentifier("category_item_layout", "layout",
							getApplication().getPackageName()), mCategories);
			list.setAdapter(mAdapter);
			
			list.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					try {
						// Positions count any header views, so the header count is subtracted to
						// get the index into mCategories.
						if(mCategories.get(position - list.getHeaderViewsCount()).hasChild()){
							Intent i = new Intent(SelectCategoryActivity.this, SelectCategoryActivity.class);
							i.putExtra("haschild", true);
							i.putExtra("categoryId", mCategories.get(position - list.getHeaderViewsCount()).getCategoryId());
							i.putExtra("categoryName", mCategories.get(position - list.getHeaderViewsCount()).getCategoryName());
							// Request code 0 is the one onActivityResult checks before forwarding
							// the child's answer.
							startActivityForResult(i, 0);
						}else {
							Intent i = new Intent();
							i.putExtra("categoryId", mCategories.get(position - list.getHeaderViewsCount()).getCategoryId());
							i.putExtra("categoryName", mCategories.get(position - list.getHeaderViewsCount()).getCategoryName());
							// A leaf returns result code 0 with the "categoryId" and
							// "categoryName" extras, the same shape onActivityResult forwards.
							SelectCategoryActivity.this.setResult(0, i);
							finish();
						}
					} catch (Exception e ){
						e.printStackTrace();
					}
				}
			});
		} else {
			Toast.makeText(SelectCategoryActivity.this, getApplication()
					.getResources().getIdentifier("fg_update_tutorial_status_fail",
							"string", getApplication().getPackageName()),
							Toast.LENGTH_SHORT).show();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finishing here while isQuit is set continues closing every open activity.
		if (GlobalData.isQuit)
			finish();
		if (requestCode == 0) {
			try {
				// When the child closed without an answer, data is null; the exception is caught
				// and this level stays open.
				categoryId = data.getStringExtra("categoryId");
				categoryName = data.getStringExtra("categoryName");
				Intent i = new Intent();
				i.putExtra("categoryId", categoryId);
				i.putExtra("categoryName", categoryName);
				SelectCategoryActivity.this.setResult(0, i);
				finish();	
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// imgBack closes only this level with no answer; imgBackToGame also sets isQuit so the
		// other open activities finish when they resume.
		if (id == getResources().getIdentifier("imgBack", "id", getPackageName())) {
			finish();
		} else if (id == getResources().getIdentifier("imgBackToGame", "id", getPackageName())) {
			GlobalData.isQuit = true;
			finish();
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalData.isRunning = true;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context oldContext = GlobalData.application;
		GlobalData.application = this;

		setContentView((Integer) getApplication().getResources()
				.getIdentifier("fg_select_category_layout", "layout",
						getApplication().getPackageName()));
		
		if (oldContext == null)	{
			// Shared state was lost, so the app is reset and no views or request are set up.
			GlobalData.resetApp(this);
		} else {
			try {
				Bundle b = getIntent().getExtras();
				hasChild = b.getBoolean("haschild");
				categoryId = b.getString("categoryId");
				categoryName = b.getString("categoryName");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			list = (ListView) findViewById((Integer) getApplication()
					.getResources().getIdentifier("lvCategory", "id",
							getApplication().getPackageName()));
			imgBack = (ImageView) findViewById(this.getResources().getIdentifier(
					"imgBack", "id", getPackageName()));
			imgBackToGame = (ImageView) findViewById(this.getResources().getIdentifier(
					"imgBackToGame", "id", getPackageName()));
	
			if (categoryId.equals("")){
				// The authentication value from GlobalData goes in the h query parameter; child
				// levels add cid with the parent id.
				String h = GlobalData.getAuthentication();
				new GetListCategory(SelectCategoryActivity.this, GlobalData.BASE_URL
						+ "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
						+ "/group/categories/?h=" + h).execute();	
			}else {
				String h = GlobalData.getAuthentication();
				new GetListCategory(SelectCategoryActivity.this, GlobalData.BASE_URL
						+ "/api/v1/apps/" + GlobalData.APP_ID + "/user/" + GlobalData.USER_ID
						+ "/group/categories/?h=" + h + "&cid=" + categoryId).execute();
			}
			
			
			// Listeners are attached after the request starts; the list itself is bound later in
			// callbackAfterGetCategory.
			imgBack.setOnClickListener(this);
			imgBackToGame.setOnClickListener(this);
		}
	}


	@Override
	public void onResume() {
		if (GlobalData.isQuit)
			finish();
		super.onResume();
	}

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GlobalData.isRunning = false;
		EasyTracker.getInstance(this).activityStop(this);
	}
}
