/*
 * Hosts the Unity player in an Android activity and connects it to Google Play game services.
 * Unity-side code calls the public methods, and results come back through
 * UnityPlayer.UnitySendMessage to the object named by setObjectName, with fields joined by '^', or
 * by ':' between a status and a room string. The GameHelper in mHelper owns sign-in and the
 * service clients, and most methods check mHelper.isSignedIn() first and only log when signed out.
 * Room callbacks record the current room in myRoom and mRoomId, which the send and waiting-room
 * methods then use. Platform screens for choosing players, invitations and the waiting room report
 * back through onActivityResult, keyed by the RC_ request codes.
 */
package com.dalveria.googleplayservicesandroidplugin;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.OnSignOutCompleteListener;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardMetadataLoadedListener;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements every listener that the room, invitation, app-state and connection calls need, so the
 * same object is passed as the listener in each of them. Most callbacks log a line and pass one
 * string to the Unity method of the same or a similar name.
 */
public class GPGSActivity extends FragmentActivity implements SearchManager.OnCancelListener, OnStateLoadedListener,
    GooglePlayServicesClient.ConnectionCallbacks,
    GooglePlayServicesClient.OnConnectionFailedListener,
    OnSignOutCompleteListener,
    OnInvitationReceivedListener,
    RealTimeMessageReceivedListener,
    RoomStatusUpdateListener,  
    RoomUpdateListener, GameHelper.GameHelperListener {
	
	//Client request flags
    /** Request only the Google Play Games client. */
    public static final int CLIENT_GAMES = 1;

    /** Request only the Google Plus client. */
    public static final int CLIENT_PLUS = 2;

    /** Request only the AppState client. */
    public static final int CLIENT_APPSTATE = 4;

    /** Request that all clients be initialized. */
    public static final int CLIENT_ALL = 7;
	
    
    public static GPGSActivity _instance = null;
    public static Activity _activity = null;
    /**
     * Holds a bitwise OR of the CLIENT_ flags. For example, CLIENT_GAMES | CLIENT_APPSTATE gives 1
     * | 4 = 5, and CLIENT_ALL is 1 | 2 | 4 = 7, which selects games, plus and app state together.
     */
    protected int mRequestedClients = GPGSActivity.CLIENT_GAMES;
    private String[] mAdditionalScopes;
    /**
     * Owns the connection to the Play services clients and the signed-in state that the public
     * methods check. It is created in the constructor and created again in onCreate, and setup is
     * called only on the second one.
     */
    protected GameHelper mHelper;
    protected String mDebugTag = "BaseGameActivity";
    protected boolean mDebugLog = false;
    /**
     * Set by setUnity during onCreate. Its view becomes the activity's whole content.
     */
    private UnityPlayer mUnityPlayer;
     
    //Real Time Messaging
    static final int RC_SELECT_PLAYERS = 10000;
    /**
     * These request codes let onActivityResult tell which platform screen returned. They differ
     * from the code 1 used by the achievement and leaderboard screens, whose results go only to
     * the helper.
     */
    static final int RC_INVITATION_INBOX = 10001;
    static final int RC_WAITING_ROOM = 10002;
    /**
     * Id of the last room created or joined, set by onRoomCreated and onJoinedRoom when the room
     * is non-null. onActivityResult leaves this room when the waiting room is cancelled or left.
     * onLeftRoom does not reset it.
     */
    String mRoomId = "-1";
    
    //Room
    Room myRoom = null;
    /**
     * Name of the Unity GameObject that every UnitySendMessage targets. myRoom above holds the
     * Room from onRoomCreated or onJoinedRoom and is cleared by onLeftRoom; the unreliable send
     * methods and the waiting room require it to be set.
     */
    String objName = "";
    
    /**
     * Static, so Unity-side code can reach an activity without holding an instance. The value is
     * whatever UnityPlayer records as current, not a field of this class.
     */
    public static Activity getActivity()
    {
        return UnityPlayer.currentActivity;
    }
	
	/**
	 * Builds a helper right away so mHelper is never null before onCreate runs. onCreate then
	 * replaces it with a new helper and calls setup only on that one.
	 */
	public GPGSActivity(){
		super();
        mHelper = new GameHelper(this);
	}
	/**
	 * Accepts the invitation picked in the inbox screen by reading the Invitation parcelable from
	 * the 'invitation' extra and passing its id to acceptInviteToRoom. Any result other than
	 * RESULT_OK only logs a warning with the code.
	 */
	private void handleInvitationInboxResult(int response, Intent data) {
        if (response != Activity.RESULT_OK) {
            Log.w("NATIVE", "*** invitation inbox UI cancelled, " + response);
            return;
        }

        Log.d("NATIVE", "Invitation inbox UI succeeded.");
        Invitation inv = data.getExtras().getParcelable("invitation");

        // accept invitation
        acceptInviteToRoom(inv.getInvitationId());
    }
	
	/**
	 * Leaves the given room with this activity as the update listener, so onLeftRoom reports the
	 * result to Unity. A null id, or being signed out, only writes a log line.
	 */
	public void _leaveRoom(String roomId){
		
		if (mHelper.isSignedIn()) 
		{	
			if (roomId == null)
			{
				Log.d("NATIVE", "ROOM ID is null");
			}
			else
			{
				mHelper.getGamesClient().leaveRoom(this, roomId);
			}
		}
		else 
		{
			 Log.d("NATIVE", "Not signed In");
		}
	}
	
	/**
	 * Signing out goes through the helper, which completes asynchronously. When not signed in, the
	 * call only logs.
	 */
	public void _signOut(){
		if (mHelper.isSignedIn()) {
			mHelper.signOut();
			Log.d("NATIVE", "signOut");
		} else {
			Log.d("Not signed In", "Not signed In");		 
		}
				
	}
	
	 /**
	  * Loads the player-centred score window for one leaderboard, time span and collection, asking
	  * for a single entry through the last argument. The result is handled on the UI thread. A
	  * non-OK status or an empty buffer only logs the status code. Both returned buffers are
	  * closed at the end of the run.
	  */
	 public void loadLeaderboardScores(final String leaderboardId, final int timeSpan, final int collection)
	 {
		if (mHelper.isSignedIn()) 
		{   
			mHelper.getGamesClient().loadPlayerCenteredScores(new OnLeaderboardScoresLoadedListener(){
				@Override
				public void onLeaderboardScoresLoaded(final int statusCode, final LeaderboardBuffer arg1, final LeaderboardScoreBuffer scores) {
					runOnUiThread(new Runnable() {
						public void run() { 			
							if (statusCode == GamesClient.STATUS_OK && scores.getCount() > 0)
							{
								String timeStamp = String.valueOf(scores.get(0).getTimestampMillis());
							}
							else
							{
								Log.d("Error", String.valueOf(statusCode));
							}
							if (arg1 != null) arg1.close();
							if (scores != null) scores.close();
						}
					});
				}}, leaderboardId, timeSpan, collection, 1);	 
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        }
	 }
	 /**
	  * Joins the room for an invitation id. The message and status listeners must be set so that
	  * onRealTimeMessageReceived and the peer callbacks fire here. RoomConfig.builder(this)
	  * already sends room updates such as onJoinedRoom to this activity.
	  */
	 void acceptInviteToRoom(String invId) {
        // accept the invitation
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
        roomConfigBuilder.setInvitationIdToAccept(invId)
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this);
        mHelper.getGamesClient().joinRoom(roomConfigBuilder.build());
    }
	 
	 /**
	  * Names the standard result codes and the Games result codes for log output. Any other value
	  * comes back as its decimal text; for example, 12345 gives '12345'.
	  */
	 String activityResponseCodeToString(int respCode) {
	        switch (respCode) {
	            case Activity.RESULT_OK:
	                return "RESULT_OK";
	            case Activity.RESULT_CANCELED:
	                return "RESULT_CANCELED";
	            case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
	                return "RESULT_APP_MISCONFIGURED";
	            case GamesActivityResultCodes.RESULT_LEFT_ROOM:
	                return "RESULT_LEFT_ROOM";
	            case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
	                return "RESULT_LICENSE_FAILED";
	            case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
	                return "RESULT_RECONNECT_REQUIRED";
	            case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
	                return "SIGN_IN_FAILED";
	        }
	        return String.valueOf(respCode);
	    }
	 
	/**
	 * Joins the room of an invitation that the helper already holds, using the listeners set by
	 * makeBasicRoomConfigBuilder. When the helper holds no invitation id, nothing happens and
	 * nothing is logged.
	 */
	public void alreadyAvailableInvitations(){
	    if (mHelper.isSignedIn()) 
		{
			if (mHelper.getInvitationId()!=null)
			{
				Log.d("NATIVE", "Checking Invitations"); 

				RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
				roomConfigBuilder.setInvitationIdToAccept(mHelper.getInvitationId());
				mHelper.getGamesClient().joinRoom(roomConfigBuilder.build());

			}
		}
		else 
		{
			 Log.d("NATIVE", "Not signed In");
		}
	    
	}
	
	/**
	 * Keeps the display on while this window is showing. sleepScreen clears the same flag.
	 */
	public void awakeScreen() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	 /**
	  * Opens the achievements screen with request code 1. That code matches none of the RC_ codes,
	  * so onActivityResult only passes the result to the helper.
	  */
	 public void displayAllAchievements()
	 {
		if (mHelper.isSignedIn()) 
		{				
			startActivityForResult(mHelper.getGamesClient().getAchievementsIntent(), 1);
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        }
	 }
	 
	 /**
	  * Same as displayAllAchievements, but opens the list of all leaderboards.
	  */
	 public void displayAllLeaderborads()
	 {
		if (mHelper.isSignedIn()) 
		{				
			startActivityForResult(mHelper.getGamesClient().getAllLeaderboardsIntent(), 1);
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        }
	 }
	 
	 /**
	  * Opens one leaderboard by id. The result is handled like the other screens started with
	  * request code 1.
	  */
	 public void displayLeaderboardForId(String leaderboardId)
	 {
		if (mHelper.isSignedIn()) 
		{      
			startActivityForResult(mHelper.getGamesClient().getLeaderboardIntent(leaderboardId), 1);				
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        }
	 }

	 /**
	  * Reads the count directly from the current game's metadata, with no listener. It returns -1
	  * when signed out.
	  */
	 public int getAchievementTotalCount()
	 {
		if (mHelper.isSignedIn()) 
		{    
			return mHelper.getGamesClient().getCurrentGame().getAchievementTotalCount();			
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        	return -1;
        }
	 }	 
	 
	 /**
	  * Reads the field from the current game's metadata and returns an empty string when signed
	  * out. The getters that follow, up to the secondary category, work the same way for other
	  * metadata fields.
	  */
	 public String getGameApplicationId()
	 {
		if (mHelper.isSignedIn()) 
		{    
			return mHelper.getGamesClient().getCurrentGame().getApplicationId();			
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        	return "";
        }
	 }
	 
	 public String getGameDescription()
	 {
		if (mHelper.isSignedIn()) 
		{    
			return mHelper.getGamesClient().getCurrentGame().getDescription();			
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        	return "";
        }
	 }
	 
	 public String getGameDeveloperName()
	 {
		if (mHelper.isSignedIn()) 
		{    
			return mHelper.getGamesClient().getCurrentGame().getDeveloperName();			
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        	return "";
        }
	 }
	 
	 public String getGameDisplayName()
	 {
		if (mHelper.isSignedIn()) 
		{    
			return mHelper.getGamesClient().getCurrentGame().getDisplayName();			
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        	return "";
        }
	 }
	 
	 public String getGameInstancePackageName()
	 {
		if (mHelper.isSignedIn()) 
		{    
			return mHelper.getGamesClient().getCurrentGame().getInstancePackageName();			
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        	return "";
        }
	 }
	 
	 public String getGamePrimaryCategory()
	 {
		if (mHelper.isSignedIn()) 
		{    
			return mHelper.getGamesClient().getCurrentGame().getPrimaryCategory();			
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        	return "";
        }
	 }
	 public String getGameSecondaryCategory()
	 {
		if (mHelper.isSignedIn()) 
		{    
			return mHelper.getGamesClient().getCurrentGame().getSecondaryCategory();			
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        	return "";
        }
	 }
		 
	 /**
	  * Returns the leaderboard count from the current game's metadata, or -1 when signed out, the
	  * same as the achievement total.
	  */
	 public int getLeaderboardCount()
	 {
		if (mHelper.isSignedIn()) 
		{    
			return mHelper.getGamesClient().getCurrentGame().getLeaderboardCount();			
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        	return -1;
        }
	 }
	 
	 public void getParticipantNameForId(final String Id)
	 {

	 }

	 
	 /**
	  * Returns the current player's id from the games client, or an empty string when signed out.
	  * getPlayerName below does the same for the display name.
	  */
	 public String getPlayerId()
	 {
		if (mHelper.isSignedIn()) 
		{    
			return mHelper.getGamesClient().getCurrentPlayer().getPlayerId();			
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        	return "";
        }
	 }
	 
	 public String getPlayerName()
	 {
		if (mHelper.isSignedIn()) 
		{    
			return  mHelper.getGamesClient().getCurrentPlayer().getDisplayName();			
		}
        else 
		{
               Log.d("Not signed In", "Not signed In");
               return "";
        }
	 }
	 
	 /**
	  * Sends the increment immediately. The server's answer goes to Unity's OnAchievementIncrement
	  * as 'status^^id' with an empty middle field; for example, status 0 and id 'ach1' give
	  * '0^^ach1'.
	  */
	 public void incrementAchievement(final String achievementId, final int incAmount) {
		if (mHelper.isSignedIn()) 
		{        
		   mHelper.getGamesClient().incrementAchievementImmediate(new OnAchievementUpdatedListener(){
				public void onAchievementUpdated(int statusCode, String achievementId2)
				{ 
						Log.d("NATIVE", "inc ach" + achievementId2);
						UnityPlayer.UnitySendMessage(objName, 
								"OnAchievementIncrement", 
								String.valueOf(statusCode) + "^" + "^" + achievementId2);
				}}, achievementId, incAmount);
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");		 
        }
	}
	 
	 /**
	  * Checks whether Google Play services is usable on this device. If it is not, shows the
	  * platform error dialog for the returned status code. The dialog's request code 69 matches
	  * none of the codes that onActivityResult handles, so that result goes only to the helper.
	  */
	 public void init() {
		 Log.d("NATIVE", "init");		
	     int playSvcAvailability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		 if (playSvcAvailability == ConnectionResult.SUCCESS){
			// supported, do nothing.
		 }else{
			// not supported. Here, result is an integer status code. see connectionresult class for details.
		    int errorReqCode = 69; 
		    Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(playSvcAvailability, this, errorReqCode);
		    errorDialog.show(); 
		 }
	        
	 }

	 
	 /**
	  * Flattens an invitation into five '^'-separated fields: invitation id, game application id,
	  * game display name, inviter participant id and inviter display name. For example:
	  * 'inv1^app1^Game^p1^Player'. A null invitation gives an empty string.
	  */
	 public String invitationToString(Invitation invitation)
	 {
		 if (invitation == null)
		 {
			 Log.d("NATIVE", "invitation is null");
			 return 	"";
		 }
		 else
		 {
    		 String invData = invitation.getInvitationId()+ "^"+ 
             invitation.getGame().getApplicationId()+ "^"+
             invitation.getGame().getDisplayName()+ "^"+
             invitation.getInviter().getParticipantId()+ "^" + 
             invitation.getInviter().getDisplayName();
              
    		 return invData;
		 }
	 }
	 
	 /**
	  * Queries the games client directly, without the sign-in check used by the other methods.
	  * isConnecting below does the same.
	  */
	 public boolean isConnected() 
	 {
		return mHelper.getGamesClient().isConnected();
	 }
	 
	 public boolean isConnecting()
	 {
	   Log.d("NATIVE", "isConn");
	   return mHelper.getGamesClient().isConnecting();
	 }
	 
	 public boolean isSignIn() {
		return mHelper.isSignedIn();	 
	 }
	 // App State
	 public void loadCloudStorageState(int key)
	 {
		 	// The state for the key arrives later in this activity's onStateLoaded, or in
		 	// onStateConflict when versions clash. Those pass it on to Unity's onLoadStateLoaded
		 	// or onLoadStateConflict.
		 	if (mHelper.isSignedIn()) 
			{
		 		Log.d("loadState", "loadState");
		 		mHelper.getAppStateClient().loadState(this, key);
			}
	        else 
	        {
	        	Log.d("Not signed In", "Not signed In");
	        }
	 }

	 /**
	  * Returns a builder already set to send messages and status updates to this activity. The
	  * caller adds an invitation id or auto-match criteria before calling build.
	  */
	 public RoomConfig.Builder makeBasicRoomConfigBuilder() {
	        return RoomConfig.builder(this)
	                .setMessageReceivedListener(this)
	                .setRoomStatusUpdateListener(this);
	    }
	 
	 /**
	  * The superclass and the helper see every result first, so the helper can finish its own
	  * sign-in flows. Three separate checks then handle the RC_ codes. Results for any other code,
	  * such as 1 from the achievement and leaderboard screens, stop after the helper.
	  */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
			mHelper.onActivityResult(requestCode, resultCode, intent);
			Log.d("NATIVE", "Request = " + activityResponseCodeToString(resultCode));
			// The players chosen on the select-players screen are invited to a new room.
			// Auto-match slots are added only if the screen asked for them.
			if (requestCode == RC_SELECT_PLAYERS) {
	            if (resultCode != Activity.RESULT_OK) {
	                // user canceled
	                Log.w("NATIVE", "*** select players UI cancelled, " + resultCode);
	                return;
	            }

	            Log.d("NATIVE", "Select players UI succeeded.");

	            // get the invitee list
	            final ArrayList<String> invitees = intent.getStringArrayListExtra("players");
	            Log.d("NATIVE", "Invitee count: " + invitees.size());

	            // get the automatch criteria
	            Bundle autoMatchCriteria = null;
	            // Both extras default to 0. With min 0 and max 0 the bundle stays null and the
	            // room invites only the chosen players; with min 1 and max 2, auto-match criteria
	            // are attached. The third argument, 0, is the exclusive bit mask, so no role
	            // limits apply.
	            int minAutoMatchPlayers = intent.getIntExtra("min_automatch_players", 0);
	            int maxAutoMatchPlayers = intent.getIntExtra("max_automatch_players", 0);
	            if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
	              	autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers,
	                        maxAutoMatchPlayers, 0);
	                Log.d("NATIVE", "Automatch criteria: " + autoMatchCriteria);
	            }

	            // create the room
	            Log.d("NATIVE", "Creating room...");
	            RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
	            rtmConfigBuilder.addPlayersToInvite(invitees);
	            rtmConfigBuilder.setMessageReceivedListener(this);
	            rtmConfigBuilder.setRoomStatusUpdateListener(this);
	            if (autoMatchCriteria != null) {
	                rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
	            }
	            // onRoomCreated receives the result of this call, records myRoom and mRoomId, and
	            // notifies Unity.
	            mHelper.getGamesClient().createRoom(rtmConfigBuilder.build());
	            Log.d("NATIVE", "Room created, waiting for it to be ready...");
	        }
			
			// For the waiting room, RESULT_OK only logs. Both cancelling and RESULT_LEFT_ROOM
			// leave the room held in mRoomId, and onLeftRoom then reports the leave to Unity.
			if (requestCode == RC_WAITING_ROOM) {
	            // we got the result from the "waiting room" UI.
	            if (resultCode == Activity.RESULT_OK) {
	                Log.w("NATIVE", "Not getting response for waiting room "+String.valueOf(resultCode));
	            } else if (resultCode == Activity.RESULT_CANCELED) {
	                // player indicated that they want to leave the room
	                mHelper.getGamesClient().leaveRoom(this, mRoomId);
	            } else if (resultCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
	                // user left the room
	                mHelper.getGamesClient().leaveRoom(this, mRoomId);
	            }
	        }

	        // An invitation picked in the inbox is joined with the basic builder. Cancelling
	        // returns without sending anything to Unity.
	        if (requestCode == RC_INVITATION_INBOX) {
	            if (resultCode != Activity.RESULT_OK) {
	                // canceled
	                return;
	            }

	            Invitation inv = intent.getExtras().getParcelable("invitation");

	            // accept invitation
	            RoomConfig roomConfig = makeBasicRoomConfigBuilder()
                .setInvitationIdToAccept(inv.getInvitationId())
                .build();
	            mHelper.getGamesClient().joinRoom(roomConfig);
	        }
	}
	 
	 /**
	  * Passes the SearchManager cancel event to Unity's onCancel with an empty payload.
	  */
	 @Override
	    public void onCancel() {
		    Log.d("NATIVE", "onCancel");
		    
		    UnityPlayer.UnitySendMessage(objName, "onCancel", "" );
	    }
	 
	 /**
	  * Fires for the Plus client callbacks registered in onCreate. Unity's onConnected receives an
	  * empty payload; the connection hint bundle is not passed on.
	  */
	 @Override
	public void onConnected(final Bundle connectionHint) {
		Log.d("NATIVE", "on connected");
		UnityPlayer.UnitySendMessage(objName, "onConnected", "");
	}
	 
	 /**
	  * A null room is logged and still reported; roomToString turns it into an empty payload. The
	  * other room callbacks below handle null the same way.
	  */
	 @Override
	 public void onConnectedToRoom(Room room) {
		 if (room == null){
			 Log.d("NATIVE", "Room is null");
		 }
		 Log.d("NATIVE", "onConnectedToRoom");
		 UnityPlayer.UnitySendMessage(objName, 
				 "onConnectedToRoom", 
				 roomToString(room));
	 }
	 
	/**
	 * Only the fact of the failure reaches Unity. The ConnectionResult, including any resolution
	 * it carries, is not used here.
	 */
	@Override
	 public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d("NATIVE", "onConnectionFailed");
		UnityPlayer.UnitySendMessage(objName, 
				 "onConnectionFailed",
				 ""); 
	}
	 
	 /**
	  * The title feature has to be requested before any content is added, so it comes before
	  * super.onCreate and before setContentView in setUnity. The helper is set up for all three
	  * clients. This activity also registers with the Plus client, so its connect, disconnect and
	  * failure events reach onConnected, onDisconnected and onConnectionFailed.
	  */
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mHelper = new GameHelper(this);
	 	mHelper.enableDebugLog(true, "BaseGame");
	   	mHelper.setup(this, GPGSActivity.CLIENT_ALL);
        mHelper.getPlusClient().registerConnectionCallbacks( this );
        mHelper.getPlusClient().registerConnectionFailedListener( this );
        
        setUnity();		
	}
	 
	 /**
	  * Passes a Plus client disconnect to Unity with an empty payload.
	  */
	 @Override
		public void onDisconnected() {
			Log.d("NATIVE", "onDisconnected");
			UnityPlayer.UnitySendMessage(objName, 
					 "onDisconnected", 
					 ""); 
		}
		/**
		 * This and the peer callbacks below send roomToString(room) to the Unity method of the
		 * matching name. The peers list is not sent; Unity can read participants from the room
		 * string instead.
		 */
		@Override
		public void onDisconnectedFromRoom(Room room) {
			if (room == null){
				 Log.d("NATIVE", "Room is null");
			 }
			Log.d("NATIVE", "onDisconnectedFromRoom");
			UnityPlayer.UnitySendMessage(objName, 
					 "onDisconnectedFromRoom", 
					 roomToString(room)); 
		}
	
	/**
	 * The listener is registered in onSignInSucceeded, so this fires only after sign-in. The
	 * payload is the five-field string from invitationToString.
	 */
	@Override
	public void onInvitationReceived(Invitation invitation) {
		if (invitation == null){
			Log.d("NATIVE", "invitation is null");
		}
		Log.d("NATIVE", "onInvitationReceived");
		UnityPlayer.UnitySendMessage(objName, 
				 "onInvitationReceived", 
				 	invitationToString(invitation));	
	}
	
	/**
	 * Records the joined room so the send and waiting-room methods can use it. mRoomId changes
	 * only for a non-null room. The payload is 'status:roomString', for example '0:c^d^r1^...'.
	 */
	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		if (room == null){
			Log.d("NATIVE", "Room is null");
		}
		myRoom = room;
		if (room != null) mRoomId = room.getRoomId();
		Log.d("NATIVE", "onJoinedRoom");
		UnityPlayer.UnitySendMessage(objName, 
				 "onJoinedRoom", 
				 String.valueOf(statusCode) + ":" + roomToString(room));
	}
	
	/**
	 * Clears myRoom, so the unreliable sends and the waiting room do nothing until another room is
	 * created or joined. The payload is 'status:roomId'.
	 */
	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		if (roomId == null){
			 Log.d("NATIVE", "Room ID is null");
		 }
		 myRoom = null; 
	     Log.d("NATIVE", "onLeftRoom");
	     UnityPlayer.UnitySendMessage(objName, 
				 "onLeftRoom", 
				 String.valueOf(statusCode) + ":" + roomId);
	}
	
	
	/**
	 * The participant id alone is the payload, here and in onP2PDisconnected.
	 */
	@Override
	public void onP2PConnected(String participantId){
		if (participantId == null){
			Log.d("NATIVE", "participantId is null");
		}
		Log.d("NATIVE", "onP2PConnected");
		UnityPlayer.UnitySendMessage(objName, 
				 "onP2PConnected", 
				 participantId);	
	}
	
	@Override
	public void onP2PDisconnected(String participantId) {
		if (participantId == null){
			 Log.d("NATIVE", "participantId is null");
		 }
		 Log.d("NATIVE", "onP2PDisconnected");
		 UnityPlayer.UnitySendMessage(objName, 
				 "onP2PDisconnected", 
				 participantId); 
	}
	/**
	 * Passes the room, not the list of peers who declined, to Unity's onPeerDeclined.
	 */
	@Override
	public void onPeerDeclined(Room room, List<String> peers) {
		if (room == null){
			Log.d("NATIVE", "Room is null");
		}
		Log.d("NATIVE", "onPeerInvitedToRoom");
		UnityPlayer.UnitySendMessage(objName, 
				 "onPeerDeclined", 
				 roomToString(room));
		
	}
	@Override
	public void onPeerInvitedToRoom(Room room, List<String> peers) {
		if (room == null){
			Log.d("NATIVE", "Room is null");
		}
		Log.d("NATIVE", "onPeerInvitedToRoom");
		UnityPlayer.UnitySendMessage(objName, 
				 "onPeerInvitedToRoom", 
				 roomToString(room));
	}
	
	@Override
	public void onPeerJoined(Room room, List<String> peers) {
		if (room == null){
			Log.d("NATIVE", "Room is null");
		}
		Log.d("NATIVE", "onPeerJoined");
		UnityPlayer.UnitySendMessage(objName, 
				 "onPeerJoined", 
				 roomToString(room));
	}
	
	@Override
	public void onPeerLeft(Room room, List<String> peers) {
		if (room == null){
			Log.d("NATIVE", "Room is null");
		}
		Log.d("NATIVE", "onPeerLeft");
		UnityPlayer.UnitySendMessage(objName, 
				 "onPeerLeft", 
				 roomToString(room));
	}
	
	@Override
	public void onPeersConnected(Room room, List<String> peers) {
		if (room == null){
			Log.d("NATIVE", "Room is null");
		}
		Log.d("NATIVE", "onPeersConnected");
		UnityPlayer.UnitySendMessage(objName, 
				 "onPeersConnected", 
				 roomToString(room));
	}
	
	@Override
	public void onPeersDisconnected(Room room, List<String> peers) {
        if (room == null){
		Log.d("NATIVE", "Room is null");
        }
        Log.d("NATIVE", "onPeersDisconnected");
        UnityPlayer.UnitySendMessage(objName, 
		 "onPeersDisconnected", 
		  roomToString(room));
	}
	
	/**
	 * The bytes are decoded as US-ASCII, shown in a toast and sent to Unity as text. Every Java
	 * platform must support US-ASCII, so the empty-string fallback for a decoding failure is not
	 * expected to run. Bytes outside the ASCII range become replacement characters, so arbitrary
	 * binary data does not arrive unchanged.
	 */
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage message) {
		if (message == null){
			 Log.d("NATIVE", "Message is null");
		 }
		Log.d("NATIVE", "onRealTimeMessageReceived");	
		String msg = "";
		try {
			msg = new String(message.getMessageData(), "US-ASCII");
			toast(msg);
		} catch (UnsupportedEncodingException e) {
			
		}
		
		UnityPlayer.UnitySendMessage(objName, 
       "onRealTimeMessageReceived", 
        msg); 	
	}

	@Override
	public void onRoomAutoMatching(Room room) {
		if (room == null){
			Log.d("NATIVE", "Room is null");
		}
		Log.d("NATIVE", "onRoomAutoMatching");
		UnityPlayer.UnitySendMessage(objName, 
		 "onRoomAutoMatching", 
		 roomToString(room));
	}
	
	
	/**
	 * Uses the same 'status:roomString' shape as onJoinedRoom, but does not update myRoom or
	 * mRoomId.
	 */
	@Override
	public void onRoomConnected(int statusCode, Room room) {
		if (room == null){
			 Log.d("NATIVE", "Room is null");
		 }
		Log.d("NATIVE", "onRoomConnected");
		UnityPlayer.UnitySendMessage(objName, 
				 "onRoomConnected", 
			  String.valueOf(statusCode) + ":" + roomToString(room));
	}

	@Override
	public void onRoomConnecting(Room room) {
		if (room == null){
			 Log.d("NATIVE", "Room is null");
		 }
		Log.d("NATIVE", "onRoomConnecting");
		UnityPlayer.UnitySendMessage(objName, 
				 "onRoomConnecting", 
				 roomToString(room));
	}
	/**
	 * Receives the result of createRoom, called from onActivityResult or startQuickGame. It
	 * records myRoom and mRoomId as onJoinedRoom does, and showRealTimeWaitingRoomIntent needs
	 * both.
	 */
	@Override
	public void onRoomCreated(int statusCode, Room room) {
		if (room == null){
			Log.d("NATIVE", "Room is null");
		}
		Log.d("NATIVE", "Room Created " + String.valueOf(statusCode));
		myRoom = room;
		if (room != null) mRoomId = room.getRoomId();
		UnityPlayer.UnitySendMessage(objName, "onRoomCreated", String.valueOf(statusCode) + ":" + roomToString(room));
	}
	
	
	
	/**
	 * GameHelper callback. Unity's onSignInFailed receives an empty payload.
	 */
	@Override
	public void onSignInFailed() {
	        Log.d("NATIVE", "sign in failed");
	        UnityPlayer.UnitySendMessage(objName, "onSignInFailed", "");
	}
	
	/**
	 * Unity learns of the sign-in before the invitation listener is registered. Invitations that
	 * arrive after registration reach onInvitationReceived.
	 */
	@Override
	public void onSignInSucceeded() {
        Log.d("NATIVE", "sign in Succeeded");
        UnityPlayer.UnitySendMessage(objName, "onSignInSucceeded", "");
        mHelper.getGamesClient().registerInvitationListener(this);
	}
	
	@Override
	public void onSignOutComplete() {
		Log.d("NATIVE", "sign out comp ");
        UnityPlayer.UnitySendMessage(objName, "onSignOutComplete", "");	
		
	}
	
	/**
	 * The lifecycle hooks pass on to the helper after the superclass call, so the helper follows
	 * the activity's visible lifetime. onStop below does the same.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mHelper.onStart(this);
		
	}

	/**
	 * Builds 'key^resolvedVersion^local^server' for Unity's onLoadStateConflict. For example, key
	 * 1, version 'v2', local 'a' and server 'b' give '1^v2^a^b'. To settle the conflict, Unity
	 * passes the version and the chosen data back through resolveState.
	 */
	@Override
	public void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData){
		String resolveData = String.valueOf(stateKey)+"^"; 
		resolveData = resolveData + resolvedVersion + "^";
		try {
			resolveData = resolveData + new String(localData, "US-ASCII");
			resolveData = resolveData + "^";
			resolveData = resolveData + new String(serverData, "US-ASCII");
			
		} catch (UnsupportedEncodingException e) {
			resolveData = resolveData + "0^0";
		}
	 	Log.d("onStateConflict", resolveData);
        UnityPlayer.UnitySendMessage(objName, "onLoadStateConflict", resolveData);		
		}
	
	/**
	 * The payload is 'status^key^data', with the data decoded as US-ASCII. For example, status 0,
	 * key 2 and the bytes 'hi' give '0^2^hi'.
	 */
	@Override
	public void onStateLoaded(int statusCode, int stateKey, byte[] localData){
    	
     String loadData = String.valueOf(statusCode)+"^"; 
     loadData = loadData + String.valueOf(stateKey);
     loadData = loadData + "^";
     try {
     loadData = loadData + new String(localData, "US-ASCII");
     } catch (UnsupportedEncodingException e) {
     loadData = loadData + String.valueOf(0);
     }
		Log.d("onStateLoaded", loadData);
        UnityPlayer.UnitySendMessage(objName, "onLoadStateLoaded", loadData);			
	}



	@Override
	protected void onStop() {
		super.onStop();
		mHelper.onStop();
	}
	 /**
	  * Loads all achievements and scans them on the UI thread for the requested id. A match sends
	  * 'status^steps^id' and ends the scan. A non-OK status sends that status with '-1'. An OK
	  * load with no match leaves error set and sends 110011 in the status field instead, for
	  * example '110011^-1^ach1'. The buffer is closed after the scan, and the messages sent after
	  * that use only strings already copied out of it.
	  */
	 public void requestAchievementCurrentStepsForId(final String achievementId)
	 {
		if (mHelper.isSignedIn()) 
		{   
			mHelper.getGamesClient().loadAchievements(new OnAchievementsLoadedListener(){
				public void onAchievementsLoaded(final int arg0, final AchievementBuffer buffer) {
					runOnUiThread(new Runnable() {
					    public void run() {    
					 		String currentSteps = "-1";
					 		boolean error = true;
							if (arg0 == GamesClient.STATUS_OK)
					 		{	
								for (int x=0; x<buffer.getCount();x++){
									if (buffer.get(x).getAchievementId().equals(achievementId))
									{
										// If reading the entry throws, Unity still gets one reply
										// for the requested id. It carries whatever currentSteps
										// holds, which is '-1' unless the value was already read,
										// and the lookup counts as answered.
										try {
								 			currentSteps = String.valueOf(buffer.get(x).getCurrentSteps());
								 			String aID = buffer.get(x).getAchievementId();
								 			Log.d("NATIVE", "request ach current steps" + currentSteps);
								 			UnityPlayer.UnitySendMessage(objName, 
								 					"receiveAchievementCurrentStepsForId", 
								 					String.valueOf(arg0) + "^" + 
													currentSteps + "^" + aID);
								 		}
										catch(Exception e)
										{
											UnityPlayer.UnitySendMessage(objName, 
								 					"receiveAchievementCurrentStepsForId", 
								 					String.valueOf(arg0) + "^" + 
													currentSteps + "^" + achievementId);
										}
								 		error = false;
								 		break;
									}
								}
					 		}
							else
							{
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveAchievementCurrentStepsForId", 
			 					String.valueOf(arg0) + "^" + 
								currentSteps + "^" + achievementId);
								error = false;
							}
							if (buffer != null) buffer.close();
							if (error)
							{
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveAchievementCurrentStepsForId", 
			 					"110011" + "^" + 
								currentSteps + "^" +  achievementId);
								
							}
							
					}}); 
				}}); 
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        }
	 	
	 }
	 
	 /**
	  * Same lookup as requestAchievementCurrentStepsForId, but sends the description. For a failed
	  * load or a missing id the middle field is empty, for example '110011^^ach1'.
	  */
	 public void requestAchievementDescriptionForId(final String achievementId)
	 {
		if (mHelper.isSignedIn()) 
		{   

			mHelper.getGamesClient().loadAchievements(new OnAchievementsLoadedListener(){
				public void onAchievementsLoaded(final int arg0, final AchievementBuffer buffer) {
					runOnUiThread(new Runnable() {
					    public void run() {    
					 		String desc = "";
					 		boolean error = true;
					 		if (arg0 == GamesClient.STATUS_OK)
					 		{
					 			for (int x=0; x<buffer.getCount();x++){
									if (buffer.get(x).getAchievementId().equals(achievementId))
									{
										desc = buffer.get(x).getDescription();
										String aID = buffer.get(x).getAchievementId();
										Log.d("NATIVE", "request ach desc" + desc);
										UnityPlayer.UnitySendMessage(objName, 
											"receiveAchievementDescriptionForId", 
											String.valueOf(arg0) + "^" + 
											desc + "^" + aID);
										error = false;
										break;
									}
					 			}
					 			
					 		}
					 		else
					 		{
					 			// Error
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveAchievementDescriptionForId", 
			 					String.valueOf(arg0) + "^" + 
								desc + "^" + achievementId);
								error = false;
					 			
					 		}
					 		
					 		if (buffer != null) buffer.close();
					 		if (error)
							{
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveAchievementDescriptionForId", 
			 					"110011" + "^" + 
									desc + "^" +  achievementId);
								
							}
					}}); 
				}}); 
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        }
	 }
	 
	 /**
	  * Same lookup, but sends the achievement name. A failed load or a missing id leaves the name
	  * field empty.
	  */
	 public void requestAchievementNameForId(final String achievementId)
	 {
		if (mHelper.isSignedIn()) 
		{   
			mHelper.getGamesClient().loadAchievements(new OnAchievementsLoadedListener(){
				public void onAchievementsLoaded(final int arg0,
						final AchievementBuffer buffer) {
					runOnUiThread(new Runnable() {
					    public void run() {    
					 		String nam = "";
					 		boolean error = true;
					 		if (arg0 == GamesClient.STATUS_OK)
					 		{
					 			for (int x=0; x<buffer.getCount();x++){
									if (buffer.get(x).getAchievementId().equals(achievementId))
									{
										nam = buffer.get(x).getName();
										String aID = buffer.get(x).getAchievementId();
										Log.d("NATIVE", "request ach name" + nam);
										UnityPlayer.UnitySendMessage(objName, 
											"receiveAchievementNameForId", 
											String.valueOf(arg0) + "^" + 
											nam + "^" + aID);
										error = false;
										break;
									}
					 			}
					 			
					 		}
					 		else
					 		{
					 			// Error
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveAchievementNameForId", 
			 					String.valueOf(arg0) + "^" + 
								nam + "^" + achievementId);
								error = false;
					 			
					 		}
					 		
					 		if (buffer != null) buffer.close();
					 		if (error)
							{
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveAchievementNameForId", 
			 					"110011" + "^" + 
									nam + "^" +  achievementId);
								
							}
					}});
				}});	   
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        }
	 }
	 
	 /**
	  * Same lookup, but sends the achievement state as a number, with '-1' when the load fails or
	  * the id is missing.
	  */
	 public void requestAchievementStateForId(final String achievementId)
	 {
		if (mHelper.isSignedIn()) 
		{   
			mHelper.getGamesClient().loadAchievements(new OnAchievementsLoadedListener(){
				public void onAchievementsLoaded(final int arg0, final AchievementBuffer buffer) {
					runOnUiThread(new Runnable() {
					    public void run() {    
					 		String state = "-1";
					 		boolean error = true;
					 		if (arg0 == GamesClient.STATUS_OK)
					 		{
					 			for (int x=0; x<buffer.getCount();x++){
									if (buffer.get(x).getAchievementId().equals(achievementId))
									{
										state = String.valueOf(buffer.get(x).getState());
										String aID = buffer.get(x).getAchievementId();
										Log.d("NATIVE", "request ach state" + state);
										UnityPlayer.UnitySendMessage(objName, 
											"receiveAchievementStateForId", 
											String.valueOf(arg0) + "^" + 
											state + "^" + aID);
										error = false;
										break;
									}
					 			}
					 			
					 		}
					 		else
					 		{
					 			// Error
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveAchievementStateForId", 
			 					String.valueOf(arg0) + "^" + 
								state + "^" + achievementId);
								error = false;
					 			
					 		}
					 		
					 		if (buffer != null) buffer.close();
					 		if (error)
							{
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveAchievementStateForId", 
			 					"110011" + "^" + 
									state + "^" +  achievementId);
								
							}
					}}); 
				}
			}); 
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        }
	 }
	 
	 /**
	  * Same lookup, but sends the total step count, defaulting to '-1'.
	  */
	 public void requestAchievementTotalStepsForId(final String achievementId)
	 {
		if (mHelper.isSignedIn()) 
		{   
			mHelper.getGamesClient().loadAchievements(new OnAchievementsLoadedListener(){
				public void onAchievementsLoaded(final int arg0, final AchievementBuffer buffer) {
					runOnUiThread(new Runnable() {
					    public void run() {    
					 		String totalSteps = "-1";
					 		boolean error = true;
					 		if (arg0 == GamesClient.STATUS_OK)
					 		{
								for (int x=0; x<buffer.getCount();x++){
									if (buffer.get(x).getAchievementId().equals(achievementId))
									{
								 		totalSteps = String.valueOf(buffer.get(x).getTotalSteps());
										String aID = buffer.get(x).getAchievementId();
										Log.d("NATIVE", "request ach total steps" + totalSteps);
										UnityPlayer.UnitySendMessage(objName, 
												"receiveAchievementTotalStepsForId", 
												String.valueOf(arg0) + "^" + 
												totalSteps + "^" + aID);
										error = false;
										break;
									}
								}
							}
							else
							{
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveAchievementTotalStepsForId", 
			 					String.valueOf(arg0) + "^" + 
								totalSteps + "^" + achievementId);
								error = false;
							}
							if (buffer != null) buffer.close();
							if (error)
							{
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveAchievementTotalStepsForId", 
			 					"110011" + "^" + 
									totalSteps + "^" +  achievementId);
								
							}
					}}); 
				}}); 
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        }
	 }
	 
	 /**
	  * Same lookup, but sends the achievement type. A non-OK load sends 'status^^id' with an empty
	  * field, while a missing id sends '110011^-1^id'.
	  */
	 public void requestAchievementTypeForId(final String achievementId)
	 {
		 
		if (mHelper.isSignedIn()) 
		{   
			mHelper.getGamesClient().loadAchievements(new OnAchievementsLoadedListener(){
				public void onAchievementsLoaded(final int arg0, final AchievementBuffer buffer) {
					runOnUiThread(new Runnable() {
					    public void run() {    		         
					    	String type = "-1";
					 		boolean error = true;
					 		if (arg0 == GamesClient.STATUS_OK)
					 		{
					 			for (int x=0; x<buffer.getCount();x++){
									if (buffer.get(x).getAchievementId().equals(achievementId))
									{
										type = String.valueOf(buffer.get(x).getType());
										String aID = buffer.get(x).getAchievementId();
										Log.d("NATIVE", "request ach type" + type);
										UnityPlayer.UnitySendMessage(objName, 
											"receiveAchievementTypeForId", 
											String.valueOf(arg0) + "^" + 
											type + "^" + aID);
										error = false;
										break;
									}
					 			}
					 			
					 		}
					 		else
					 		{
					 			// Error
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveAchievementTypeForId", 
			 					String.valueOf(arg0) + "^" + 
								"^" + achievementId);
								error = false;
					 			
					 		}
					 		
					 		if (buffer != null) buffer.close();
					 		if (error)
							{
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveAchievementTypeForId", 
			 					"110011" + "^" + 
									type + "^" +  achievementId);
								
							}
					}}); 
				}}); 
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        }

	 }
	 
	 /**
	  * Scans the leaderboard metadata on the UI thread for a matching id and sends its display
	  * name. The replies follow the achievement lookups: 'status^name^id' for a match, an empty
	  * name for a failed load, and 110011 in the status field when the id is not found.
	  */
	 public void requestLeaderboardNameForId(final String leaderboardId)
	 {
		
		if (mHelper.isSignedIn()) 
		{   
			mHelper.getGamesClient().loadLeaderboardMetadata(new OnLeaderboardMetadataLoadedListener(){
				@Override
				public void onLeaderboardMetadataLoaded(final int arg0,
						final LeaderboardBuffer buffer) {
					runOnUiThread(new Runnable() {
					    public void run() {    		         
					     	String name = "";
					     	boolean error = true;
					 		if (arg0 == GamesClient.STATUS_OK)
					 		{
					 			for (int x=0; x<buffer.getCount();x++){
									if (buffer.get(x).getLeaderboardId().equals(leaderboardId))
									{
										name = buffer.get(x).getDisplayName();
										String lID = buffer.get(x).getLeaderboardId();
										Log.d("NATIVE", "RL name" + name);
										UnityPlayer.UnitySendMessage(objName, 
											"receiveLeaderboardNameForId", 
											String.valueOf(arg0) + "^" + 
											name + "^" + lID);
										error = false;
										break;
									}
					 			}
					 			
					 		}
					 		else
					 		{
					 			// Error
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveLeaderboardNameForId", 
			 					String.valueOf(arg0) + "^" + 
								"" + "^" + leaderboardId);
								error = false;
					 			
					 		}
					 		
					 		if (buffer != null) buffer.close();
					 		if (error)
							{
								UnityPlayer.UnitySendMessage(objName, 
			 					"receiveLeaderboardNameForId", 
			 					"110011" + "^" + 
									name + "^" +  leaderboardId);
								
							}
					}});
			}}); 
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        }	 	 
	 }
 
	    /**
	     * Asks for a single score entry and sends its rank as 'status^rank^id'. A non-OK status or
	     * an empty result sends '-1' as the rank, for example 'status^-1^lb1'. Unlike the metadata
	     * lookups, there is no 110011 reply: an OK status with no entry keeps its real status.
	     */
	    public void requestLeaderboardRankForId(final String leaderboardId, final int timeSpan, final int collection)
	    {

			if (mHelper.isSignedIn()) 
			{   
				mHelper.getGamesClient().loadPlayerCenteredScores(new OnLeaderboardScoresLoadedListener(){
					@Override
					public void onLeaderboardScoresLoaded(final int statusCode, final LeaderboardBuffer arg1, final LeaderboardScoreBuffer scores) {
						
						 runOnUiThread(new Runnable() {
							 	public void run() {
		
									if (statusCode == GamesClient.STATUS_OK && scores.getCount() > 0)
									{
										String rank = String.valueOf(scores.get(0).getRank());
										Log.d("NATIVE", "RL rank" + rank);
										UnityPlayer.UnitySendMessage(objName, 
											"receiveLeaderboardRankForId", 
											String.valueOf(statusCode) + "^" + 
											rank + "^" + leaderboardId);
									}
									else
									{
										Log.d("Error", String.valueOf(statusCode));
										UnityPlayer.UnitySendMessage(objName, 
												"receiveLeaderboardRankForId", 
												String.valueOf(statusCode) + "^" + 
												"-1" + "^" + leaderboardId);
									}
									if (arg1 != null) arg1.close();
									if (scores != null) scores.close();
						}});
					}}, leaderboardId, timeSpan, collection, 1);		
			}
	        else 
	        {
	        	Log.d("Not signed In", "Not signed In");
	        }


	    }
	    
	    /**
	     * Same request as requestLeaderboardRankForId, but sends the entry's raw score, with '-1'
	     * on failure or when there is no entry.
	     */
	    public void requestLeaderboardRawScoreForId(final String leaderboardId, final int timeSpan, final int collection)
	    {
			if (mHelper.isSignedIn()) 
			{   
				mHelper.getGamesClient().loadPlayerCenteredScores(new OnLeaderboardScoresLoadedListener(){
					@Override
					public void onLeaderboardScoresLoaded(final int statusCode, final LeaderboardBuffer arg1, final LeaderboardScoreBuffer scores) {
						 runOnUiThread(new Runnable() {
							 	public void run() {
									if (statusCode == GamesClient.STATUS_OK && scores.getCount() > 0)
									{
										String rawScore = String.valueOf(scores.get(0).getRawScore());
										Log.d("NATIVE", "RL Raw score" + rawScore);
										UnityPlayer.UnitySendMessage(objName, 
											"receiveLeaderboardRawScoreForId", 
											String.valueOf(statusCode) + "^" + 
											rawScore + "^" + leaderboardId);
	
									}
									else
									{
										Log.d("Error", String.valueOf(statusCode));
										UnityPlayer.UnitySendMessage(objName, 
												"receiveLeaderboardRawScoreForId", 
												String.valueOf(statusCode) + "^" + 
												"-1" + "^" + leaderboardId);
									}
									if (arg1 != null) arg1.close();
									if (scores != null) scores.close();
						}});
					}}, leaderboardId, timeSpan, collection, 1);		
			}
	        else 
	        {
	        	Log.d("Not signed In", "Not signed In");
	        }

	    }
	    
	    
		/**
		 * Metadata lookup like requestLeaderboardNameForId, but sends the score order as a number.
		 * The default is '-1' in every fallback.
		 */
		public void requestLeaderboardScoreOrderForId(final String leaderboardId)
		{
			
			if (mHelper.isSignedIn()) 
			{   
				mHelper.getGamesClient().loadLeaderboardMetadata(new OnLeaderboardMetadataLoadedListener(){
					@Override
					public void onLeaderboardMetadataLoaded(final int arg0,
							final LeaderboardBuffer buffer) {
						runOnUiThread(new Runnable() {
						    public void run() {    		         
						     	String scoreOrder = "-1";
						     	boolean error = true;
						 		if (arg0 == GamesClient.STATUS_OK)
						 		{
						 			for (int x=0; x<buffer.getCount();x++){
										if (buffer.get(x).getLeaderboardId().equals(leaderboardId))
										{
											scoreOrder = String.valueOf(buffer.get(x).getScoreOrder());
											String lID = buffer.get(x).getLeaderboardId();
											Log.d("NATIVE", "RL scoreOrder" + scoreOrder);
											UnityPlayer.UnitySendMessage(objName, 
												"receiveLeaderboardScoreOrderForId", 
												String.valueOf(arg0) + "^" + 
												scoreOrder + "^" + lID);
											error = false;
											break;
										}
						 			}
						 			
						 		}
						 		else
						 		{
						 			// Error
									UnityPlayer.UnitySendMessage(objName, 
					 					"receiveLeaderboardScoreOrderForId", 
					 					String.valueOf(arg0) + "^" + 
									"-1" + "^" + leaderboardId);
									error = false;
						 			
						 		}
						 		
						 		if (buffer != null) buffer.close();
						 		if (error)
								{
									UnityPlayer.UnitySendMessage(objName, 
				 					"receiveLeaderboardScoreOrderForId", 
				 					"110011" + "^" + 
										scoreOrder + "^" +  leaderboardId);
									
								}
						}});
				}}); 
			}
	        else 
	        {
	        	Log.d("Not signed In", "Not signed In");
	        }	 	 
		}
		
	    /**
	     * Same request as requestLeaderboardRankForId, but sends the entry's timestamp in
	     * milliseconds, with '-1' on failure or when there is no entry.
	     */
	    public void requestLeaderboardTimestampMillisForId(final String leaderboardId, final int timeSpan, final int collection)
	    {
			if (mHelper.isSignedIn()) 
			{   
				mHelper.getGamesClient().loadPlayerCenteredScores(new OnLeaderboardScoresLoadedListener(){
					@Override
					public void onLeaderboardScoresLoaded(final int statusCode, final LeaderboardBuffer arg1, final LeaderboardScoreBuffer scores) {
						 runOnUiThread(new Runnable() {
							 	public void run() {
									if (statusCode == GamesClient.STATUS_OK && scores.getCount() > 0)
									{
										String timeStamp = String.valueOf(scores.get(0).getTimestampMillis());
										Log.d("NATIVE", "RL Time" + timeStamp);
										UnityPlayer.UnitySendMessage(objName, 
											"receiveLeaderboardTimestampMillisForId", 
											String.valueOf(statusCode) + "^" + 
											timeStamp + "^" + leaderboardId);

									}
									else
									{
										Log.d("Error", String.valueOf(statusCode));
										UnityPlayer.UnitySendMessage(objName, 
												"receiveLeaderboardTimestampMillisForId", 
												String.valueOf(statusCode) + "^" + 
												"-1" + "^" + leaderboardId);
									}
									if (arg1 != null) arg1.close();
									if (scores != null) scores.close();
						}});
					}}, leaderboardId, timeSpan, collection, 1);		
			}
	        else 
	        {
	        	Log.d("Not signed In", "Not signed In");
	        }

	    }
	    
	    /**
	     * Submits the chosen data for a conflicted key, with resolver set to the resolvedVersion
	     * reported by onStateConflict. The result comes back through this activity's onStateLoaded
	     * or onStateConflict. Unlike the other calls, it does not check sign-in first.
	     */
	    public void resolveState(int stateKey, String resolver, byte[] data)
	    {
	    	Log.d("NATIVE","resolveState");
	    	mHelper.getAppStateClient().resolveState(this, stateKey, resolver, data); 
	    	
	    }
	    
	    /**
	     * Reveals a hidden achievement. No listener is passed, so no reply reaches Unity.
	     */
	    public void revealAchievement(String achievementId)
	    {
			if (mHelper.isSignedIn()) 
			{        
				mHelper.getGamesClient().revealAchievement(achievementId);
			}
	        else 
	        {
	        	Log.d("Not signed In", "Not signed In");
	        }
	    }
	 
	 /**
	  * Produces six fixed fields (creator id, description, room id, status, variant, creation
	  * timestamp), then an id and display-name pair for each participant. A room with two
	  * participants gives 6 + 2×2 = 10 fields, for example 'c^d^r1^s^v^t^p1^A^p2^B'. A null room
	  * gives an empty string.
	  */
	 public String roomToString(Room room)
	 {
		 if (room != null)
		 {
			 String roomData = room.getCreatorId()+"^"+
					 			room.getDescription()+"^"+
					 			room.getRoomId()+"^"+
					 			String.valueOf(room.getStatus())+"^"+
					 			String.valueOf(room.getVariant())+"^"+
					 			String.valueOf(room.getCreationTimestamp());
			 ArrayList<Participant> participants = room.getParticipants();
			 for (Participant p : participants)
			 {
				roomData = roomData + "^" + p.getParticipantId() + "^" + p.getDisplayName();   
			 }
			 
			 return roomData;
		 }
		 else
		 {
			Log.d("NATIVE", "Room is null");
			return "";
		 }
	 }
	 
	 /**
	  * Opens the player picker. Its result returns under RC_SELECT_PLAYERS, where the room is
	  * created with the chosen invitees.
	  */
	 public void selectPlayersIntent(int minPlayers, int maxPlayers) {
		if (mHelper.isSignedIn())
		{
			Intent intent = mHelper.getGamesClient().getSelectPlayersIntent(minPlayers, maxPlayers);
			startActivityForResult(intent, RC_SELECT_PLAYERS);	
		} 
		else
		{
			Log.d("NATIVE", "Not signed In");
		}
	 }
	 
	 /**
	  * A null first argument means no confirmation of delivery comes back. All three arguments
	  * must be non-null; otherwise only a log line is written.
	  */
	 public void sendReliableRealTimeMessage(byte[] message, String roomId, String participantId){
		if (mHelper.isSignedIn()){
			
				if (roomId!= null && message!=null && participantId!=null){			
					mHelper.getGamesClient().sendReliableRealTimeMessage(null, message, roomId, participantId);
				}else{
					Log.d("NATIVE", "DATA, ROOM ID or PID is null");
				}

		}else{
			Log.d("NATIVE", "Not signed In");
		}
	 
	}
	
	 /**
	  * Requires a room in myRoom but sends to the roomId the caller passes, with no null checks on
	  * the arguments. When signed in with no room, nothing is sent and nothing is logged.
	  */
	 public void sendUnreliableRealTimeMessage(byte[] message, String roomId, String participantId){
		if (mHelper.isSignedIn()){
			if (myRoom != null){
				mHelper.getGamesClient().sendUnreliableRealTimeMessage(message, roomId, participantId);
			}
		}else{
			Log.d("NATIVE", "Not signed In");
		}		 
		}
	/**
	 * Needs sign-in, a room in myRoom, and a non-null message and room id before broadcasting to
	 * the room.
	 */
	public void sendUnreliableRealTimeMessageToAll(byte[] message, String roomId){
			if (mHelper.isSignedIn()){
				if (myRoom != null){
					if (roomId!= null && message!=null){
						mHelper.getGamesClient().sendUnreliableRealTimeMessageToAll(message, roomId);
					}else{
						Log.d("NATIVE", "DATA or ROOM ID is null");
					}
				}
			}else{	
				Log.d("NATIVE", "Not signed In");
			}
	}
	/**
	 * Copies the id array into a List for the client call. Not being signed in or having no room
	 * sends nothing; the no-room case returns after a log line.
	 */
	public void sendUnreliableRealTimeMessageToSome(byte[] message, String roomId, String[] participantIds){
		if (participantIds == null){
			Log.d("NATIVE", "No pIds");
		}else{
			List<String> pIds = new ArrayList<String>();
			for (int i =0; i< participantIds.length; i++){
				pIds.add(participantIds[i]);
			}
			if (mHelper.isSignedIn()){
				if (myRoom == null){
					Log.d("NATIVE", "Not signed In");
					return;
				}else{
					mHelper.getGamesClient().sendUnreliableRealTimeMessage(message, roomId, pIds);
				}
			}
		}
	}
	
	/**
	 * Every later UnitySendMessage targets this GameObject name. Call it before sign-in or room
	 * calls whose replies Unity needs to receive.
	 */
	public void setObjectName(String name)
	{
		Log.d("NATIVE", "setObject " + name);
		objName = name;		
	}
	
	// This function lets you set which Google Play Game Services APIs you are going to use.  An additional option
	// lets you include additional scopes (access) permissions.
	public void setRequestedClients(int requestedClients,String ... additionalScopes)
	    {
	        // onCreate sets up the helper with CLIENT_ALL directly, so the values stored here do
	        // not change which clients onCreate requests.
	        mRequestedClients = requestedClients;
	        mAdditionalScopes = additionalScopes;
	    }
	
	 /**
	  * hide_status_bar defaults to true, so the window goes fullscreen unless the Unity settings
	  * turn it off. gles_mode defaults to 1 when it is not set. The player's view becomes the only
	  * content and takes focus so that input reaches Unity.
	  */
	 public void setUnity(){
		mUnityPlayer = new UnityPlayer(this);
       	if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
       		getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
    	                           WindowManager.LayoutParams.FLAG_FULLSCREEN);

       	int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		mUnityPlayer.init(glesMode, false);

		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus(); 
	}

	/**
	 * Opens the invitation inbox. Its result returns under RC_INVITATION_INBOX, where the chosen
	 * invitation's room is joined.
	 */
	public void showInvitationInboxScreen() {
		if (mHelper.isSignedIn())
		{
			startActivityForResult(mHelper.getGamesClient().getInvitationInboxIntent(), RC_INVITATION_INBOX);
		 } 
		 else
		 {
			Log.d("NATIVE","Not signed In");
		 }
	}
	/**
	 * Needs a room from onRoomCreated or onJoinedRoom. The waiting-room screen receives
	 * minParticipants, and its result returns under RC_WAITING_ROOM.
	 */
	public void showRealTimeWaitingRoomIntent(int minParticipants){
		if (mHelper.isSignedIn())
		{		
			if (myRoom != null){
				startActivityForResult(mHelper.getGamesClient().getRealTimeWaitingRoomIntent(myRoom, minParticipants), RC_WAITING_ROOM);		
			}else{
				Log.d("NATIVE", "Room is nulll");
			}		 	
		}
		else
		{
				Log.d("NATIVE", "Not signed In");
		}	
	}
	

	
	 /**
	  * Starts the interactive sign-in only when signed out. The outcome arrives in
	  * onSignInSucceeded or onSignInFailed.
	  */
	 public void signIn(){
		Log.d("NATIVE", "signIn");
		if (!mHelper.isSignedIn()) {
			mHelper.beginUserInitiatedSignIn();
		}else{
			Log.d("Already signed In", "Already signed In");		 
		}
	 }
	 
	 public void sleepScreen(){
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	 /**
	  * Creates a room from auto-match criteria alone, with no invited players and exclusive mask
	  * 0. onRoomCreated reports the result.
	  */
	 public void startQuickGame(int minPlayers, int maxPlayers){
		if (mHelper.isSignedIn())
		{
			Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minPlayers, maxPlayers, 0);
			RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
			rtmConfigBuilder.setMessageReceivedListener(this);
			rtmConfigBuilder.setRoomStatusUpdateListener(this);
			rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
			mHelper.getGamesClient().createRoom(rtmConfigBuilder.build());
		} 
		else
		{
			Log.d("NATIVE", "Not signed In");
		}		 
    }
	
	 /**
	  * Sends to Unity's OnScoreSubmitted as 'status^^leaderboardId', for example '0^^lb1'. The id
	  * is read from the SubmitScoreResult rather than from the argument.
	  */
	 public void submitScore(final String leaderboardId, final int score)
	 {
		 if (mHelper.isSignedIn()){
			mHelper.getGamesClient().submitScoreImmediate(new OnScoreSubmittedListener(){
				public void onScoreSubmitted(int statusCode, SubmitScoreResult result)
				{
					Log.d("NATIVE", "submit score" + String.valueOf(statusCode) + "^" +  result.getLeaderboardId());
				    UnityPlayer.UnitySendMessage(objName, "OnScoreSubmitted", String.valueOf(statusCode) + "^" + 
				    		"^" +  result.getLeaderboardId());
				}}, leaderboardId, score);
		}else{
		 	Log.d("Not signed In", "Not signed In");		 
		}
	}
	 
	/**
	 * Posts to the UI thread, so listener callbacks on other threads can call it. The toast shows
	 * briefly, with this activity as context.
	 */
	public void toast(final String message){
		runOnUiThread(new Runnable() {
	        public void run() {
	         	Toast.makeText(GPGSActivity.this, message, Toast.LENGTH_SHORT).show();
	        }											
		});						
	}

	/**
	 * Unlocks immediately and sends 'status^^id' to Unity's OnAchievementUnlock, in the same shape
	 * as the increment reply.
	 */
	public void unlockAchievement(final String achievementId) {
		if (mHelper.isSignedIn()) 
		{         
			mHelper.getGamesClient().unlockAchievementImmediate(new OnAchievementUpdatedListener(){
				public void onAchievementUpdated(int statusCode, String achId)
				{ 
						Log.d("NATIVE", "unlock Ach" + achId);
					    UnityPlayer.UnitySendMessage(objName, "OnAchievementUnlock", String.valueOf(statusCode) + "^" + 
					    		 "^" +  achId);
				}}, achievementId);
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        }
	}
	
	/**
	 * Decodes the data only to show it in a toast, showing 'N/A' if decoding fails, and the toast
	 * appears even when signed out. When signed in, the write for the key runs on the UI thread.
	 * Both callbacks of the inline listener send to Unity's onUpdateStateLoaded, so Unity sees
	 * three fields, 'status^key^data', after a normal write and four, 'key^version^local^server',
	 * after a conflict.
	 */
	public void updateCloudStorageState(final int key, final byte[] data)
    {
    	String temp = "N/A";
    	try {
			temp = new String(data, "US-ASCII");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
    	toast(temp);
		if (mHelper.isSignedIn()) 
		{   
			runOnUiThread(new Runnable() {
			    public void run() {
			 		Log.d("updateState", "updateState");
			 		// A conflict here is handled by this inline listener, not by the activity's
			 		// onStateConflict. Unity settles it through resolveState using the reported
			 		// version.
			 		mHelper.getAppStateClient().updateStateImmediate(new OnStateLoadedListener(){
				    	public void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData)
				    	{
				    		toast("conflict");
				    		String resolveData = String.valueOf(stateKey)+"^"; 
				    		resolveData = resolveData + resolvedVersion + "^";
				    		try {
				    			resolveData = resolveData + new String(localData, "US-ASCII");
				    			resolveData = resolveData + "^";
				    			resolveData = resolveData + new String(serverData, "US-ASCII");
				    			
				    		} catch (UnsupportedEncodingException e) {
				    			resolveData = resolveData + "0^0";
				    		}
				    	 	Log.d("onStateConflict", resolveData);
				            UnityPlayer.UnitySendMessage(objName, "onUpdateStateLoaded", resolveData);
				        }			    	
			    	public void onStateLoaded(int statusCode, int stateKey, byte[] localData)
			    	{
			    		toast("loaded");
			         String loadData = String.valueOf(statusCode)+"^"; 
			         loadData = loadData + String.valueOf(stateKey);
			         loadData = loadData + "^";
			         try {
			         loadData = loadData + new String(localData, "US-ASCII");
			         } catch (UnsupportedEncodingException e) {
			         loadData = loadData + String.valueOf(0);
			         }
			    		Log.d("onStateLoaded", loadData);
			            UnityPlayer.UnitySendMessage(objName, "onUpdateStateLoaded", loadData);
			    	}
				    	
				    }, key, data); 
					}
				}); 
		}
        else 
        {
        	Log.d("Not signed In", "Not signed In");
        }
    }
}
