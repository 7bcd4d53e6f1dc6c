/*
 * Fetches a category list from a URL supplied by the caller, in the background, and delivers it to
 * one of three screens. doInBackground expects a JSON array whose items each have oid, name and
 * has_sub_category, and turns each item into a Category. onPostExecute passes the list and a
 * success flag to the callbackAfterGetCategory of whichever screen is set and not finishing.
 */
package jp.welvivo.frienger.connect;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.SelectCategoryActivity;
import jp.welvivo.frienger.ThreadAndFriendSearchActivity;
import jp.welvivo.frienger.ThreadSearchCategoryActivity;
import jp.welvivo.frienger.baseclass.Category;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetListCategory extends AsyncTask<String, Void, ArrayList<Category>>{
	String mUrl;
	SelectCategoryActivity act;
	ThreadAndFriendSearchActivity act1;
	ThreadSearchCategoryActivity act2;
	Context mContext;
	/**
	 * Cleared when the fetch or the parse throws. The returned list then holds only the items
	 * added before the failure, which may be none.
	 */
	boolean success =true;
	public GetListCategory(SelectCategoryActivity act, String mUrl) {
		super();
		this.act = act;
		this.mUrl=mUrl;
		this.mContext=act;
	}
	
	public GetListCategory(ThreadAndFriendSearchActivity act, String mUrl) {	
		super();

		this.act1= act;
		this.mUrl=mUrl;
		this.mContext=act1;
	}
	
	public GetListCategory(ThreadSearchCategoryActivity act, String mUrl) {	
		super();

		this.act2= act;
		this.mUrl=mUrl;
		this.mContext=act2;
	}
	
	@Override
	protected ArrayList<Category> doInBackground(String... params) {
		ArrayList<Category> list = new ArrayList<>();
		
		try {
			String result = GlobalData.getDataFromServer(mUrl, mContext);
			Log.printLog(2, result);
			JSONArray jsonArray = new JSONArray(result);
			for (int i=0; i< jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// For a reply of [{"oid":"a","name":"Food","has_sub_category":true}], this adds
				// one Category. A missing key throws and stops the loop at that item.
				list.add(new Category(jsonObject.getString("oid"), jsonObject.getString("name"), jsonObject.getBoolean("has_sub_category")));
			}
		}catch(Exception e) {
			success = false;
			e.printStackTrace();
		}
		return list;
	}
	
	@Override
	protected void onPostExecute(ArrayList<Category> result) {
		super.onPostExecute(result);
		// During maintenance or after a lost connection, the list is dropped and no screen is
		// called.
		if(GlobalData.IS_MAINTAINCE || GlobalData.LOST_CONNECTION) {
			return;
		}
		
		// The first screen's callback takes the list before the flag, while the other two take the
		// flag first.
		if(act!=null && !act.isFinishing())
			act.callbackAfterGetCategory(result,success);
		if (act1!=null && !act1.isFinishing())
			act1.callbackAfterGetCategory(success, result);
		if (act2!=null && !act2.isFinishing()) {
			act2.callbackAfterGetCategory(success, result);
		}
		
	}
}
