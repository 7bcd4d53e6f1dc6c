package com.lorsarel.gpg.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.appstate.AppStateBuffer;
import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.GameBuffer;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GpgAndroidAdapter {

	/**
	 * Error code passed to Unity's onConnectionFailed when the connection resolver broadcasts
	 * RESULT_INCONSISTENCY.
	 */
	private static final int CONNECTION_RESOLVER_INCONSISTENCY = 1098;
	private static final String TAG = GpgAndroidAdapter.class.getSimpleName();
	/**
	 * Static so the resolver activity can reach the scope whose failure it is resolving.
	 * Scope.onConnectionFailed sets it before starting the resolver.
	 */
	public static Scope connectionResolver = null;

	private AppStateScope appStateScope;
	private final String callbackObjName;
	private Scope currentConnectionScope = null;
	private GamesScope gamesScope;
	private ArrayList<LoadedImage> loadedImages;
	private ImageManager imageManager;

	private ArrayList<Scope> scopes;
	private boolean silent = true;

	public GpgAndroidAdapter(String callbackObjName, boolean gamesEnabled,
			boolean appStateEnabled) {
		this.callbackObjName = callbackObjName;
		appStateScope = new AppStateScope(this);
		gamesScope = new GamesScope(this);
		loadedImages = new ArrayList<LoadedImage>();

		// Create the array of scopes
		scopes = new ArrayList<Scope>();
		// The order of adds is the connection order: the app state scope connects before the games
		// scope when both are enabled.
		if (appStateEnabled)
			scopes.add(appStateScope);
		if (gamesEnabled)
			scopes.add(gamesScope);

		// Setup callbacks from the connection resolver and the proxy activity
		LocalBroadcastManager.getInstance(UnityPlayer.currentActivity)
				.registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {

						// Resolver and proxy results both arrive under the ACTION_SEND filter and
						// are told apart only by their extra keys. Missing int extras read as 0.
						if (intent.hasExtra("ConnectionResolverResult")) {
							int result = intent.getIntExtra("ConnectionResolverResult", 0);
	
							// An inconsistency reported by the resolver tears down every scope and
							// is reported to Unity with code 1098.
							if (result == ConnectionResolver.RESULT_INCONSISTENCY)
								onConnectionFailed(CONNECTION_RESOLVER_INCONSISTENCY);
	
							if (result == ConnectionResolver.RESULT_FINISH) {
								int requestCode = intent.getIntExtra("ConnectionResolverRequestCode", 0);
								int responseCode = intent.getIntExtra("ConnectionResolverResponseCode", 0);
								// Finish connection resolving with parameters
								if (currentConnectionScope != null)
									currentConnectionScope.onConectionResolverResult(requestCode, responseCode, intent);
							}
						}
						
						if (intent.hasExtra("GpgProxyActivityResult")) {
							int result = intent.getIntExtra("GpgProxyActivityResult", 0);
							int requestCode = intent.getIntExtra("GpgProxyActivityRequestCode", 0);
							int responseCode = intent.getIntExtra("GpgProxyActivityResponseCode", 0);

							// Only CANCELED and FINISHED are forwarded, and a cancel passes null
							// data. Any other result value is ignored here.
							if (result == ProxyActivity.RESULT_CANCELED)
								gamesScope.onProxyActivityResult(requestCode, responseCode, null);
							
							if (result == ProxyActivity.RESULT_FINISHED)
								gamesScope.onProxyActivityResult(requestCode, responseCode, intent);
						}
					}
				}, new IntentFilter(Intent.ACTION_SEND));
	}

	/**
	 * Helper method for load image.
	 * 
	 * @param drawable
	 *            source
	 * @return bitmap object
	 */
	private static Bitmap bitmapFromDrawable(final Drawable drawable) {
		// A null drawable yields null, so the caller records an empty image string.
		if (drawable == null) {
			return null;
		}

		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		// We ran out of options
		int intrinsicWidth = drawable.getIntrinsicWidth();
		// Drawables with no intrinsic size report zero or negative values, which
		// Bitmap.createBitmap rejects. Each side is clamped to 1, so -1 x 48 becomes a 1 x 48
		// bitmap.
		if (intrinsicWidth <= 0)
			intrinsicWidth = 1;
		int intrinsicHeight = drawable.getIntrinsicHeight();
		if (intrinsicHeight <= 0)
			intrinsicHeight = 1;
		Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Is connected to all providers
	 * 
	 * @return (true) Connected
	 * @return (false) Is not connected
	 */
	public boolean isConnected() {
		// True only if every scope is connected; with an empty scope list this is true.
		boolean connected = true;

		for (Scope scope : scopes)
			if (!scope.isConnected())
				connected = false;

		return connected;
	}

	/**
	 * Is connecting to any at least one of the providers
	 * 
	 * @return (true) Connecting to at least one
	 * @return (false) Is not connected at least one
	 */
	public boolean isConnecting() {
		// True while a sign-in chain is in progress, whether or not a client is connecting at this
		// moment.
		return currentConnectionScope != null;
	}

	/**
	 * Load image in the main thread
	 */
	private boolean loadImageInMain(String uri) {
		// True only means the load was requested. The image arrives later through onImageLoaded,
		// and a failed load sends no callback.
		boolean status = false;

		try {
			// Get or create the image manager
			if (imageManager == null)
				imageManager = ImageManager
						.create(UnityPlayer.currentActivity);
			// Load image from the image manager
			imageManager.loadImage(new ImageManager.OnImageLoadedListener() {
				@Override
				public void onImageLoaded(Uri uri, Drawable drawable,
						boolean arg2) {
					// An entry is added even when no bitmap is produced; its data is then the
					// empty string.
					String imageString = "";

					// If an image downloaded
					Bitmap imageBitmap = bitmapFromDrawable(drawable);
					if (imageBitmap != null) {
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value 100 has no effect.
						imageBitmap.compress(Bitmap.CompressFormat.PNG, 100,
								byteArrayOutputStream);
						byte[] byteArray = byteArrayOutputStream.toByteArray();
						// Encode to base64 string
						imageString = Base64.encodeToString(byteArray,
								Base64.DEFAULT);
					}

					// Add to load images
					loadedImages.add(new LoadedImage(uri.toString(),
							imageString));

					// Send about images loading
					unitySendStatus("onImageLoaded", 0);
				}
			}, Uri.parse(uri));
			// Status
			status = true;
		} catch (Exception exception) {
			Log.d(TAG, "Failed to load image:\n" + exception);
		}

		return status;
	}

	/*
	 * Pulic methods for the Unity side usage
	 */

	/**
	 * Public method for the Unity side usage. Begins an user-initiated sign-in
	 * flow.
	 * 
	 * @param silent
	 *            system dialog show mode
	 * @return true sign-in was initiated
	 * @return false sign-in was not initiated
	 */
	public boolean connect(boolean silent) {
		// If the client not connected and nor it connecting - connect!
		if (!isConnected() && !isConnecting()) {
			// This silent mode applies to every scope connected in this chain.
			this.silent = silent;
			// Cleared so that connectNextScope starts from the first scope.
			currentConnectionScope = null;
			connectNextScope();
			return true;
		} else
			return false;
	}

	/**
	 * Advances the sign-in chain to the scope after currentConnectionScope, or to the first scope
	 * when it is null. Each scope's onConnected calls back here through onConnected(), so scopes
	 * connect one at a time in list order. For example, with [appState, games] where appState is
	 * already connected, appState is skipped and games.connect is called. When no scope is left,
	 * onConnected is sent to Unity.
	 */
	public void connectNextScope() {
		boolean found = false;
		if (currentConnectionScope == null)
			found = true;
		
		for (Scope scope : scopes) {
			if (!found && scope == currentConnectionScope) {
				found = true;
				continue;
			}
			if (found) {
				this.currentConnectionScope = scope;
				// An already-connected scope is skipped by recursing with it as current, so the
				// search resumes right after it rather than at the start.
				if (currentConnectionScope.isConnected()) {
					connectNextScope();
					return;
				}
				// A scope that is already connecting is left alone; its own onConnected callback
				// continues the chain.
				if (!currentConnectionScope.isConnecting()) {
					currentConnectionScope.connect(silent);
				}
				return;
			}
		}
		
		// Reached after the last scope, or at once when the scope list is empty, so Unity still
		// gets onConnected.
		currentConnectionScope = null;
		unitySendStatus("onConnected", 0);
	}

	public boolean createRoom(int minimumAutomatchingPlayers,
			int maximumAutomatchingPlayers, long exclusiveBitMask,
			String[] invitedPlayers) {
		return gamesScope.createRoom(minimumAutomatchingPlayers,
				maximumAutomatchingPlayers, exclusiveBitMask, invitedPlayers);
	}

	public void declineRoomInvitation(String invitationId) {
		gamesScope.declineRoomInvitation(invitationId);
	}

	public boolean deleteState(int stateKey) {
		// Delete state
		return appStateScope.deleteState(stateKey);
	}

	/*
	 * Methods sent by Unity side to initiate actions on the games service API
	 * side
	 */

	/**
	 * Public method for the Unity side usage. Disconnects all scopes and
	 * notifies the Unity side.
	 * 
	 * @return always true
	 */
	public boolean disconnect() {
		for (Scope scope : scopes)
			scope.disconnect();

		// Cleared so that isConnecting turns false and connect can start a new chain.
		currentConnectionScope = null;
		
		unitySendStatus("onDisconnected", 0);
		return true;
		
	}
	/**
	 * Dismiss a room invitation.
	 * 
	 * @param invitationId
	 *            The ID of the invitation to dismiss.
	 */
	public void dismissRoomInvitation(String invitationId) {
		gamesScope.dismissRoomInvitation(invitationId);
	}

	/**
	 * Returns a buffer of achievements.
	 * 
	 * @return Return achivements'buffer.
	 */
	public AchievementBuffer getAchievements() {
		return gamesScope.getAchievements();
	}

	/**
	 * Public method for the Unity side usage.
	 * 
	 * @return AppStateClient instance
	 */
	public AppStateClient getAppStateClient() {
		return appStateScope.getClient();
	}

	public Room getConnectedRoom() {
		return gamesScope.getConnectedRoom();
	}

	public Room getCreatedRoom() {
		return gamesScope.getCreatedRoom();
	}

	/**
	 * Returns information about the games.
	 * 
	 * @return Return game'buffer.
	 */
	public GameBuffer getGames() {
		return gamesScope.getGames();
	}

	/**
	 * Public method for the Unity side usage.
	 * 
	 * @return GamesClient instance
	 */
	public GamesClient getGamesClient() {
		return gamesScope.getClient();
	}

	/**
	 * Get the players that can be loaded as invitable players that the current
	 * player is allowed to invite.
	 * 
	 * @return an instance of a PlayerBuffer containing Player instances.
	 */
	public PlayerBuffer getInvitablePlayers() {
		return gamesScope.getInvitablePlayers();
	}

	public InvitationBuffer getInvitations() {
		return gamesScope.getInvitations();
	}

	/**
	 * Returns the leaderboard scores collection associated with last loaded
	 * player centered or top scores request.
	 */
	public int getLeaderboardScoresCollection() {
		return gamesScope.getLeaderboardScoresCollection();
	}

	public LeaderboardScoreBuffer getLeaderboardScoresData() {
		return gamesScope.getLeaderboardScoresData();
	}

	/**
	 * Returns the leaderboard source associated with last loaded player
	 * centered or top scores request.
	 */
	public Leaderboard getLeaderboardScoresSource() {
		return gamesScope.getLeaderboardScoresSource();
	}

	/**
	 * Returns the leaderboard scores span associated with last loaded player
	 * centered or top scores request.
	 */
	public int getLeaderboardScoresSpan() {
		return gamesScope.getLeaderboardScoresSpan();
	}

	public LeaderboardBuffer getLeaderboards() {
		return gamesScope.getLeaderboards();
	}

	/**
	 * Returns loaded images.
	 * 
	 * @return Loaded images (url, image).
	 */
	public ArrayList<LoadedImage> getLoadedImages() {
		// Returns the live list itself; entries added later appear in it.
		return loadedImages;
	}

	public Room getRealtimeWaitingRoom() {
		return gamesScope.getRealtimeWaitingRoom();
	}

	public Invitation getReceivedInvitation() {
		return gamesScope.getReceivedInvitation();
	}

	public RealTimeMessage getReceivedMessage() {
		return gamesScope.getReceivedMessage();
	}

	public Invitation getSelectedInvitation() {
		return gamesScope.getSelectedInvitation();
	}

	public ArrayList<String> getSelectedPlayers() {
		return gamesScope.getSelectedPlayers();
	}

	public byte[] getStateConflictData(int stateKey) {
		return appStateScope.getStateConflictData(stateKey);
	}

	/**
	 * Public method for the Unity side usage
	 * 
	 * @param stateKey
	 *            state key
	 * @return the conflict token of the state
	 */
	public String getStateConflictToken(int stateKey) {
		return appStateScope.getStateConflictToken(stateKey);
	}
	
	/**
	 * Public method for the Unity side usage
	 * 
	 * @param stateKey
	 *            state key
	 * @return the locally cached data of the state
	 */
	public byte[] getStateLocalData(int stateKey) {
		return appStateScope.getStateLocalData(stateKey);
	}

	public AppStateBuffer getStates() {
		return appStateScope.getStates();
	}

	public List<String> getStatusUpdatedParticipantIds() {
		return gamesScope.getStatusUpdatedParticipantIds();
	}

	public Room getStatusUpdatedRoom() {
		return gamesScope.getStatusUpdatedRoom();
	}

	public boolean joinRoom(String roomId) {
		return gamesScope.joinRoom(roomId);
	}

	/**
	 * Leave a room.
	 * 
	 * @param roomId
	 *            The ID of the room to leave.
	 */
	public boolean leaveRoom(String roomId) {
		return gamesScope.leaveRoom(roomId);
	}

	public boolean listStates() {
		return appStateScope.listStates();
	}

	/**
	 * Begins an asynchronous operation to load the current player's
	 * achievements.
	 */
	public boolean loadAchievements() {
		return gamesScope.loadAchievements();
	}

	/**
	 * Begins an asynchronous operation to load the game associated with the
	 * current client.
	 */
	public boolean loadGame() {
		return gamesScope.loadGame();
	}

	/**
	 * Public method for the Unity side usage. Loads the image in the main
	 * thread.
	 * 
	 * @param uri
	 *            image uri
	 * @return always true
	 */
	public boolean loadImage(final String uri) {
		// Create handler to be executed in main thread
		Handler handler = new Handler(
				UnityPlayer.currentActivity.getMainLooper());
		// The load runs on the main looper. True is returned before the load starts, so it says
		// nothing about success.
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadImageInMain(uri);
			}
		});

		return true;
	}

	/*
	 * These methods initiate the request for loading information from the
	 * servers to be available in the local storage
	 */

	/**
	 * Loads a list of invitable players for the current user to invite to
	 * games.
	 * 
	 * @param maximumPlayers
	 *            Limit how many invitable players to get.
	 * @param forceReload
	 *            Whether to reload the players.
	 */
	public boolean loadInvitablePlayers(int maximumPlayers, boolean forceReload) {
		return gamesScope.loadInvitablePlayers(maximumPlayers, forceReload);
	}

	public boolean loadInvitations() {
		return gamesScope.loadInvitations();
	}

	/**
	 * Begins an asynchronous operation to load the current player's leaderboard
	 * metadata.
	 */
	public boolean loadLeaderboardMetadata() {
		return gamesScope.loadLeaderboardMetadata();
	}

	public boolean loadMoreInvitablePlayers(int pageSize) {
		return gamesScope.loadMoreInvitablePlayers(pageSize);
	}

	/**
	 * Load leaderboard player centered scores.
	 * 
	 * @param leaderboardId
	 *            Leaderboard from which to load scores
	 * @param span
	 *            Leaderboard time span of score collection
	 * @param leaderboardCollection
	 *            Leaderboard score collection (public or social)
	 * @param maxResults
	 *            Maximum number of scores to return
	 */
	public boolean loadPlayerCenteredScores(String leaderboardId, int span,
			int leaderboardCollection, int maxResults) {
		return gamesScope.loadPlayerCenteredScores(leaderboardId, span,
				leaderboardCollection, maxResults);
	}

	/**
	 * Public method for the Unity side usage.
	 * 
	 * @param stateKey
	 *            state key
	 */
	public boolean loadState(int stateKey) {
		// Load state data
		return appStateScope.loadState(stateKey);
	}

	/**
	 * Load leaderboard top scores.
	 * 
	 * @param leaderboardId
	 *            Leaderboard from which to load scores
	 * @param span
	 *            Leaderboard time span of score collection
	 * @param leaderboardCollection
	 *            Leaderboard score collection (public or social)
	 * @param maxResults
	 *            Maximum number of scores to return
	 */
	public boolean loadTopScores(String leaderboardId, int span,
			int leaderboardCollection, int maxResults) {
		return gamesScope.loadTopScores(leaderboardId, span,
				leaderboardCollection, maxResults);
	}

	/**
	 * Called by a scope once its client connects; moves the chain on to the next scope.
	 */
	public void onConnected() {
		connectNextScope();
	}

	/**
	 * Disconnects all scopes in case of a connection failure and notifies the
	 * Unity side.
	 * 
	 * @param code
	 *            Error code (@see ConnectionResult and @see ProxyActivity).
	 */
	public void onConnectionFailed(int code) {
		// A failure in any scope disconnects all of them, including scopes already connected, and
		// ends the chain.
		for (Scope scope : scopes) {
			scope.disconnect();
		}

		currentConnectionScope = null;
		unitySendStatus("onConnectionFailed", code);
	}

	/**
	 * A disconnect from any single scope drops every scope and ends the chain.
	 */
	public void onDisconnected() {
		for (Scope scope : scopes) {
			scope.disconnect();
		}
		
		currentConnectionScope = null;
		unitySendStatus("onDisconnected", 0);
	}

	/**
	 * Public method for the Unity side usage
	 * 
	 * Resolves a state conflict with the given data.
	 * 
	 * @param stateKey
	 *            state key
	 * @param stateResolvedVersion
	 *            new state version
	 * @param stateResolvedData
	 *            new state data
	 */
	public boolean resolveState(int stateKey, String stateResolvedVersion,
			byte[] stateResolvedData) {
		// Resolve state
		return appStateScope.resolveState(stateKey, stateResolvedVersion,
				stateResolvedData);
	}

	/**
	 * Send a reliable message to the other player.
	 *
	 * @param data
	 *            The data to send.
	 * @param participantId
	 *            The participant ID of the player to send it to.
	 */
	public boolean sendReliableRealTimeMessage(byte[] data, String roomId,
			String participantId) {
		// The games scope answers with the message's token, or STATUS_REAL_TIME_MESSAGE_FAILED when
		// the message could not be sent.
		return gamesScope.sendReliableRealTimeMessage(data, roomId,
				participantId) != GamesClient.STATUS_REAL_TIME_MESSAGE_FAILED;
	}

	/**
	 * Send an unreliable message to the other players.
	 *
	 * @param data
	 *            The data to send.
	 * @param participantId {@link com.google.android.gms.games.multiplayer.Participant#getParticipantId() Participant.getParticipantId()}
	 *            The participant ID of the player to send it to.
	 */
	public boolean sendUnreliableRealTimeMessage(byte[] data, String roomId,
			String participantId) {
		return gamesScope.sendUnreliableRealTimeMessage(data, roomId,
				participantId) == 0;
	}

	/**
	 * Send an unreliable message to the other players.
	 * 
	 * @param data
	 *            The data to send.
	 * @param roomId {@link Room#getRoomId()}
	 * @param participantIds {@link com.google.android.gms.games.multiplayer.Participant#getParticipantId()}
	 */
	public boolean sendUnreliableRealTimeMessage(byte[] data, String roomId,
			String[] participantIds) {
		return gamesScope.sendUnreliableRealTimeMessage(data, roomId,
				participantIds) == 0;
	}

	/**
	 * Send an unreliable message to all the other players.
	 *
	 * @param data
	 *            The data to send.
	 */
	public boolean sendUnreliableRealTimeMessageToAll(byte[] data, String roomId) {
		return gamesScope.sendUnreliableRealTimeMessageToAll(data, roomId) == 0;
	}

	/**
	 * Shows an intent for getting achievements
	 */
	public boolean showAchievements() {
		return gamesScope.showAchievements();
	}

	/**
	 * Displays the UI showing all leaderboards.
	 */
	public boolean showAllLeaderboards() {
		return gamesScope.showAllLeaderboards();
	}

	public boolean showInvitationInbox() {
		return gamesScope.showInvitationInbox();
	}

	/**
	 * Displays the UI for a specific leaderboard.
	 * 
	 * @param leaderboardId
	 *            leaderboard to show
	 */
	public boolean showLeaderboard(String leaderboardId) {
		return gamesScope.showLeaderboard(leaderboardId);
	}

	public boolean showRealTimeWaitingRoom(int minParticipantCount) {
		return gamesScope.showRealTimeWaitingRoom(minParticipantCount);
	}

	public boolean showSelectPlayers(int minimumAutomatchingPlayers,
			int maximumAutomatchingPlayers) {
		return gamesScope.showSelectPlayers(minimumAutomatchingPlayers,
				maximumAutomatchingPlayers);
	}
	
	/**
	 * Public method for the Unity side usage. Signs out of every scope.
	 */
	public void signOut() {
		for (Scope scope : scopes) {
			scope.signOut();
		}
	}

	/**
	 * Call back to the Unity side
	 * 
	 * @param methodName
	 *            call back method name
	 * @param methodParameter
	 *            call back method parameter
	 */
	public void unitySendStatus(String methodName, int methodParameter) {
		// The int is sent as a decimal string, so 1098 arrives as "1098".
		UnityPlayer.UnitySendMessage(callbackObjName, methodName, String.valueOf(methodParameter));
	}

	/**
	 * Call back to the Unity side
	 * 
	 * @param methodName
	 *            call back method name
	 * @param methodParameter
	 *            call back method parameter
	 */
	public void unitySendStatus(String methodName, String methodParameter) {
		UnityPlayer.UnitySendMessage(callbackObjName, methodName, methodParameter);
	}

	/**
	 * Public method for the Unity side usage
	 * 
	 * Updates the given state with the given data.
	 * 
	 * @param stateKey
	 *            state key
	 * @param stateData
	 *            state data
	 */
	public boolean updateState(int stateKey, byte[] stateData) {
		// Update state
		return appStateScope.updateState(stateKey, stateData);
	}

	/**
	 * Pairs a uri string with its base64 PNG data, which is empty when no bitmap could be made.
	 */
	private class LoadedImage {
		private String _uri;
		private String _imageData;

		public LoadedImage(String uri, String imageData) {
			_uri = uri;
			_imageData = imageData;
		}

		public String getImageData() {
			return _imageData;
		}

		public String getUri() {
			return _uri;
		}
	}
}
