/*
 * Runs one request off the UI thread that returns every thread section in a single JSON object,
 * then splits it into six Thread lists for HomeActivity. getThreadData parses one section by type
 * code and checks each thread's updated_at against the value kept in SharedPreferences, which sets
 * a per-thread flag. It also writes pagination markers into GlobalData. onPostExecute delivers the
 * lists only when no global error flag is set, and shows a dialog that finishes the activity once
 * the blocked flag is raised.
 */
package jp.welvivo.frienger.connect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.HomeActivity;
import jp.welvivo.frienger.baseclass.Thread;
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GetListThread extends AsyncTask<String,Void,ArrayList<ArrayList<Thread>>> {
	/**
	 * Activity that supplies the request context and the SharedPreferences, and receives the
	 * lists; its isFinishing state gates every UI step below.
	 */
	HomeActivity act;
	private String mUrl;

	/* ================ CONSTRUCTOR =================	*/
	public GetListThread(HomeActivity act,String url){
        this.act = act;
        mUrl = url ;
	}
    /* ================================================= LOCAL FUNCTIONS ===================================================== */
	private ArrayList<Thread> getThreadData(int type, JSONObject data){

        // Maps a type code to a JSON key (1 hot, 2 newest, 3 my, 4 friend, 5 video, 6 admin) and
        // turns that array into Thread objects that carry the same code. Any other code leaves the
        // key empty, so getJSONArray throws and the outer catch swallows it. A missing key behaves
        // the same way, and in both cases an empty list comes back.
        ArrayList<Thread> listThreads = new ArrayList<Thread>() ;

        try {
            JSONArray posts = null ;
            String tagName = "";

            switch (type) {
                case 1 : tagName = "hot_threads" ; break;
                case 2 : tagName = "newest_threads" ; break;
                case 3 : tagName = "my_threads" ; break;
                case 4 : tagName = "friend_threads" ; break;
                case 5 : tagName = "video_threads" ; break;
                case 6 : tagName = "admin_thread" ; break;
                default : break;
            }

            posts = data.getJSONArray(tagName) ;

            if(type==3) Log.printLog(1, "my thread :"+posts.toString());
            // Each post has its own try, so a post missing a field is skipped with a stack trace
            // while the rest of the array is still read.
            for(int i=0;i<posts.length();i++){
                try{
                    JSONObject post = posts.getJSONObject(i);

                    // GET DATA
                    /* ==============GET AUTHOR INFORMATION =============*/
                    int numberMember = post.getInt("number_members") ;
                    int numberPost = post.getInt("number_posts") ;
                    int like = post.getInt("total_likes") ;
                    int unlike = post.getInt("total_dislikes") ;
                    boolean isJoined = post.getBoolean("is_joined") ;
                    boolean isLiked = post.getBoolean("is_liked") ;
                    boolean isUnliked = post.getBoolean("is_disliked") ;
                    JSONObject userObject = post.getJSONObject("author") ;
                    String userOid = userObject.getString("oid") ;
                    String avatar = userObject.getString("avatar") ;
                    String userName = userObject.getString("name") ;

            		User user = new User(userOid,userName,avatar) ;

            		/* ==============GET THREAD INFORMATION =============*/

            		String introduction = post.getString("description") ;
                    String threadId = post.getString("oid") ;
                    String threadName = post.getString("title") ;
                    String background = post.getString("avatar") ;
                    String avata = post.getString("cover") ;
                    int updatedAt = 0 ;
                    // Newest threads carry their creation time and all other types their update
                    // time; the flag check below always compares updated_at, whatever the type.
                    if(type!=2){
                        updatedAt = post.getInt("updated_at") ;
                    }else{
                        updatedAt = post.getInt("created_at") ;
                    }

                    Boolean savingValue ;
                    savingValue = false ;
                    // The private preferences file keeps the last seen updated_at for each thread
                    // oid. A first sighting just stores it, with the flag false. A stored -1 is
                    // overwritten without raising the flag. Any other differing value raises the
                    // flag and stores the new time. Example: stored 100 and server 120 gives true
                    // and stores 120, so the next load with 120 gives false.
                    SharedPreferences threadSaveing = act.getSharedPreferences(GlobalData.THREAD_KEY, Context.MODE_PRIVATE);
                    int updatedThreadAt = post.getInt("updated_at") ;
                    if(threadSaveing.contains(threadId)){
                        int previousUpdatedAt = threadSaveing.getInt(threadId, 0) ;
                        Log.printLog(2, "threadName: "+threadName+"previous :"+previousUpdatedAt+";current: "+updatedThreadAt);
                        if(previousUpdatedAt != updatedThreadAt&&previousUpdatedAt!=-1){
                            savingValue = true ;
                            threadSaveing.edit().putInt(threadId, updatedThreadAt).commit() ;
                        }else if(previousUpdatedAt == -1 ){
                            threadSaveing.edit().putInt(threadId, updatedThreadAt).commit() ;
                        }
                    }else{
                        threadSaveing.edit().putInt(threadId, updatedThreadAt).commit() ;
                    }
                    Log.printLog(2, "check new post in thread: "+savingValue);
                    int visited = 0;
                    if(post.has("visited")){
                        visited = post.getInt("visited");
                    }
                    jp.welvivo.frienger.baseclass.Thread thread = new jp.welvivo.frienger.baseclass.Thread(
                    		threadId,threadName,introduction,background,avata,numberMember,numberPost,
                            like, unlike, updatedAt,savingValue, user, type,isJoined, isLiked, isUnliked,visited
                            );

            		// The first newest thread's oid becomes NEW_THREAD_MAX_ID. On the last post,
            		// hot and my record a count (i+1, e.g. 20 for a 20-item array) and newest
            		// records that post's oid. An empty array, or a failure before this point in
            		// that post, leaves the previous markers in place.
            		if(i == 0 && type==2) {
                        GlobalData.NEW_THREAD_MAX_ID = threadId ;
            		}
            		if(i == posts.length()-1){
            			if(type==1) GlobalData.HOT_THREAD_MIN_P = i+1 ;
            			else if(type == 2) GlobalData.NEW_THREAD_MIN_ID = threadId ;
            			else if(type == 3) GlobalData.MY_THREAD_MIN = i+1 ;

            		}
            		listThreads.add(thread) ;
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return listThreads ;

	}


	/* ========= GET PUBLIC THREAD IN BACKGROUND THREAD ============== */
	@Override
	protected ArrayList<ArrayList<Thread>> doInBackground(String... params) {

		ArrayList<ArrayList<Thread>> result = new ArrayList<ArrayList<Thread>>() ;

        // If the body is not JSON the constructor throws and nothing is added, so the empty result
        // makes onPostExecute skip the callback.
        String data = GlobalData.getDataFromServer(mUrl,act);

        Log.printLog(1, "response data :"+data);
		try {
			JSONObject jdata = new JSONObject(data) ;

            if(jdata.has("result_code")){
                int errorCode = jdata.getInt("result_code");
                // 1008: user is blocked
                if(errorCode == 1008) {
                    // The blocked flag is only ever set in this class, never cleared; it later
                    // suppresses the list callback and raises the dialog.
                    GlobalData.ISBLOCKED = true;
                }
            }
            // The order is fixed: index 0 admin, 1 friend, 2 hot, 3 my, 4 newest, 5 video, so the
            // callback reads sections by position. Each call catches its own errors, so once
            // control reaches here all six lists are added, possibly empty.
            result.add(getThreadData(6, jdata)); // admin thread
			result.add(getThreadData(4, jdata)); // friend thread
			result.add(getThreadData(1, jdata)); // hot thread
			result.add(getThreadData(3, jdata)); // my thread
            result.add(getThreadData(2, jdata)); // newest thread
            result.add(getThreadData(5, jdata)); // video thread

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/* ===================== UI CONTROL  =========================== */
	@Override
	protected void onPostExecute(ArrayList<ArrayList<Thread>> result) {
		super.onPostExecute(result);

		// Lists are delivered only when parsing produced them, no maintenance, lost-connection or
		// blocked flag is set, and the activity is still alive.
		if(result.size()>0 && !GlobalData.IS_MAINTAINCE && !GlobalData.LOST_CONNECTION && !GlobalData.ISBLOCKED && !act.isFinishing()){
            act.callbackAfterGetListThread(result);
		}
		if(GlobalData.ISBLOCKED && !act.isFinishing()) {
            final Context context = act;
			// onPostExecute already runs on the UI thread, so this code runs at once; the dialog
			// appears even though the list callback was skipped.
			act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder alertbox;
					// On API 11 and later the dialog builder is wrapped in the Holo Light theme.
					if (Build.VERSION.SDK_INT >= 11) {
						alertbox = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light));
					} else {
						alertbox = new AlertDialog.Builder(context);
					}
					// Title, message and button text are string resources found by name at runtime
					// in the app's own package.
					alertbox.setTitle(context.getResources().getIdentifier("fg_report_user_title", "string", context.getPackageName()));
					alertbox.setMessage(context.getResources().getIdentifier("fg_report_user_msg", "string", context.getPackageName()));
					alertbox.setPositiveButton(context.getString(context.getResources().getIdentifier("fg_btnOK", "string", context.getPackageName())), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
							// Confirming sets the global quit flag and finishes the hosting
							// activity.
							GlobalData.isQuit = true;
							((Activity) context).finish();
						}

					});

					alertbox.create().show();
				}
			});
		}

	}

}
