/*
 * Wraps a GamesClient for a Unity game. Public methods start loads, room operations, messages and
 * native screens, and return false when the client is not connected; their results arrive later
 * through listener callbacks. Each callback stores its payload in a field, then calls
 * container.unitySendStatus with an event name and either a status code or a space-separated
 * string. The Unity side is expected to read the payload through the matching getter once the
 * event arrives. Data buffers are swapped through kept, which closes whichever buffer is dropped.
 * Screens that must return a result run through ProxyActivity and come back in
 * onProxyActivityResult, keyed by request code.
 */
package com.lorsarel.gpg.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.data.DataBuffer;
import com.google.android.gms.games.GameBuffer;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.OnGamesLoadedListener;
import com.google.android.gms.games.OnPlayersLoadedListener;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardMetadataLoadedListener;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.OnInvitationsLoadedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeReliableMessageSentListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The scope plays several roles: the client's connection callbacks and failure listener (it is
 * passed twice to the builder), the invitation listener registered on connect, the listener for
 * leaveRoom, and the ProxyActivity result callback.
 */
public class GamesScope extends Scope implements ProxyActivity.Callback,
        OnInvitationReceivedListener,
        RoomUpdateListener {

    /**
     * Request codes for screens launched through ProxyActivity. onProxyActivityResult switches on
     * them, so they must stay distinct from each other.
     */
    private static final int REQUEST_SHOW_SELECT_PLAYERS = 0x201C;
    private static final int REQUEST_SHOW_INVITATION_INBOX = 0x201D;
    private static final int REQUEST_SHOW_REALTIME_WAITING_ROOM = 0x201E;

    /**
     * Set while a top or player-centered score load is in flight. Both score loaders share the
     * leaderboardScores fields, so each refuses a new request until the callback or a new
     * connection clears this flag.
     */
    private boolean loadingScores = false;
    /**
     * Holds the latest invitation pushed by onInvitationReceived. onInvitationRemoved clears it
     * whatever id was removed.
     */
    private Invitation receivedInvitation;
    private Invitation selectedInvitation;
    /**
     * Player ids picked in the select-players screen; after a successful pick this is never null,
     * only possibly empty.
     */
    private ArrayList<String> selectedPlayers;
    private RealTimeMessage receivedMessage;
    /**
     * Room parcel returned by the waiting-room screen, or null when that screen returned no data.
     */
    private Room realtimeWaitingRoom;
    /**
     * Set on a successful create and also on a successful join; showRealTimeWaitingRoom passes it
     * to the waiting-room screen.
     */
    private Room createdRoom;
    private Room joinedRoom;
    private Room connectedRoom;
    /**
     * Room from the most recent room status callback. The participant ids below are replaced only
     * by peer events, so after a room-only event they may still belong to an earlier event.
     */
    private Room statusUpdatedRoom;
    private List<String> statusUpdatedParticipantIds;
    private AchievementBuffer achievements;
    private InvitationBuffer invitations;
    private PlayerBuffer invitablePlayers;
    /**
     * Source, span and collection describe the last successful score load; leaderboardScoresData
     * holds the matching buffer.
     */
    private Leaderboard leaderboardScoresSource;
    private LeaderboardBuffer leaderboards;
    private LeaderboardScoreBuffer leaderboardScoresData;
    private int leaderboardScoresSpan;
    private int leaderboardScoresCollection;
    private GameBuffer games;

    private GamesClient client;
    private final static String TAG = "Gpg" + GamesScope.class.getSimpleName();

    /**
     * Must run while UnityPlayer.currentActivity is set, because both the client and the
     * ProxyActivity callback are bound to that activity.
     */
    public GamesScope(GpgAndroidAdapter adapter) {
        super(adapter);
        client = new GamesClient.Builder(UnityPlayer.currentActivity, this, this).create();
        setBaseClient(client);
        // Without this registration, the results of screens opened with
        // ProxyActivity.startForResult would never reach onProxyActivityResult.
        ProxyActivity.setCallback(UnityPlayer.currentActivity, this);
    }

    /**
     * One instance serves a single room config as its update, status and message listener. It
     * forwards every event to the enclosing scope and remembers the room id, because a received
     * message carries no room of its own while the scope reports messages together with a room id.
     */
    private class RoomListener implements RealTimeMessageReceivedListener, RoomStatusUpdateListener, RoomUpdateListener {
        private GamesScope _context;
        private String _roomId;
        public RoomListener(GamesScope context) {
            _context = context;
        }

        /**
         * Keeps the last non-empty id, so a callback with a null room or an empty id does not
         * erase an id already known.
         */
        private void updateRoomId(Room room) {
            if (room != null) {
                String roomId = room.getRoomId();
                if (roomId != null && roomId.length() > 0) {
                    _roomId = roomId;
                }
            }
        }

        // ----- RoomStatusUpdateListener -----

        @Override
        public void onConnectedToRoom(Room room) {
            updateRoomId(room);
            _context.onConnectedToRoom(room);
        }

        @Override
        public void onDisconnectedFromRoom(Room room) {
            updateRoomId(room);
            _context.onDisconnectedFromRoom(room);
        }

        @Override
        public void onPeerDeclined(Room room, List<String> participantIds) {
            updateRoomId(room);
            _context.onPeerDeclined(room, participantIds);
        }

        @Override
        public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
            updateRoomId(room);
            _context.onPeerInvitedToRoom(room, participantIds);
        }

        @Override
        public void onPeerJoined(Room room, List<String> participantIds) {
            updateRoomId(room);
            _context.onPeerJoined(room, participantIds);
        }

        @Override
        public void onPeerLeft(Room room, List<String> participantIds) {
            updateRoomId(room);
            _context.onPeerLeft(room, participantIds);
        }

        @Override
        public void onPeersConnected(Room room, List<String> participantIds) {
            updateRoomId(room);
            _context.onPeersConnected(room, participantIds);
        }

        @Override
        public void onPeersDisconnected(Room room, List<String> participantIds) {
            updateRoomId(room);
            _context.onPeersDisconnected(room, participantIds);
        }

        /**
         * Peer-to-peer connection events are accepted but are not forwarded to Unity.
         */
        @Override
        public void onP2PConnected(String participantId) {
        }

        @Override
        public void onP2PDisconnected(String participantId) {
        }

        // ----- RealTimeMessageReceivedListener -----

        @Override
        public void onRealTimeMessageReceived(RealTimeMessage message) {
            // _roomId is still null if no room event carrying an id has reached this listener yet.
            _context.onRealTimeMessageReceived(_roomId, message);
        }

        // ----- RoomStatusUpdateListener / RoomUpdateListener -----

        @Override
        public void onRoomAutoMatching(Room room) {
            updateRoomId(room);
            _context.onRoomAutoMatching(room);
        }

        @Override
        public void onRoomConnected(int statusCode, Room room) {
            updateRoomId(room);
            _context.onRoomConnected(statusCode, room);
        }

        @Override
        public void onRoomConnecting(Room room) {
            updateRoomId(room);
            _context.onRoomConnecting(room);
        }

        @Override
        public void onRoomCreated(int statusCode, Room room) {
            updateRoomId(room);
            _context.onRoomCreated(statusCode, room);
        }

        @Override
        public void onJoinedRoom(int statusCode, Room room) {
            updateRoomId(room);
            _context.onJoinedRoom(statusCode, room);
        }

        @Override
        public void onLeftRoom(int statusCode, String roomId) {
            // This callback supplies only an id, not a Room, so _roomId is left unchanged.
            _context.onLeftRoom(statusCode, roomId);
        }
    }

    /**
     * Every call builds a fresh RoomListener, so each created or joined room tracks its own room
     * id.
     */
    private RoomConfig.Builder makeBasicRoomConfigBuilder() {
        RoomListener roomListener = new RoomListener(this);
        return RoomConfig.builder(roomListener)
                         .setRoomStatusUpdateListener(roomListener)
                         .setMessageReceivedListener(roomListener);
    }

    /**
     * Returns true once the request is sent, not once a room exists; the outcome arrives later
     * through onRoomCreated. For example, min 1, max 1, mask 0 and no invitees requests a single
     * auto-matched opponent.
     */
    public boolean createRoom(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask, String[] invitedPlayers) {
        if(!client.isConnected())
            return false;

        RoomConfig.Builder builder = makeBasicRoomConfigBuilder();

        // Auto-match criteria are added only when either bound is positive; with both at 0 the
        // room holds invited players only.
        if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0)
            builder.setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers,maxAutoMatchPlayers,exclusiveBitMask));

        // A null or empty invite array adds nobody; otherwise the array is copied into an
        // ArrayList for the builder.
        if (invitedPlayers != null && invitedPlayers.length > 0)
            builder.addPlayersToInvite(new ArrayList<String>(Arrays.asList(invitedPlayers)));
        RoomConfig config = builder.build();
        client.createRoom(config);

        return true;
    }

    /**
     * When not connected this does nothing and gives no signal, unlike the room methods, which
     * return false.
     */
    public void declineRoomInvitation(String invitationId) {
        if (client.isConnected()) {
            client.declineRoomInvitation(invitationId);
        }
    }

    public void dismissRoomInvitation(String invitationId) {
        if (client.isConnected()) {
            client.dismissRoomInvitation(invitationId);
        }
    }

    public AchievementBuffer getAchievements() {
        return achievements;
    }

    public GamesClient getClient() {
        return client;
    }

    public Room getConnectedRoom() {
        return connectedRoom;
    }

    public Room getCreatedRoom() {
        return createdRoom;
    }

    public GameBuffer getGames() {
        return games;
    }

    public PlayerBuffer getInvitablePlayers() {
        return invitablePlayers;
    }

    public InvitationBuffer getInvitations() {
        return invitations;
    }

    public int getLeaderboardScoresCollection() {
        return leaderboardScoresCollection;
    }

    public LeaderboardScoreBuffer getLeaderboardScoresData() {
        return leaderboardScoresData;
    }

    public Leaderboard getLeaderboardScoresSource() {
        return leaderboardScoresSource;
    }

    public int getLeaderboardScoresSpan() {
        return leaderboardScoresSpan;
    }

    public LeaderboardBuffer getLeaderboards() {
        return leaderboards;
    }

    public Room getRealtimeWaitingRoom() {
        return realtimeWaitingRoom;
    }

    public Invitation getReceivedInvitation() {
        return receivedInvitation;
    }

    public RealTimeMessage getReceivedMessage() {
        return receivedMessage;
    }

    public Invitation getSelectedInvitation() {
        return selectedInvitation;
    }

    public ArrayList<String> getSelectedPlayers() {
        return selectedPlayers;
    }

    public List<String> getStatusUpdatedParticipantIds() {
        return statusUpdatedParticipantIds;
    }

    public Room getStatusUpdatedRoom() {
        return statusUpdatedRoom;
    }

    /**
     * The result of accepting the invitation arrives through onJoinedRoom, by way of the new
     * RoomListener.
     */
    public boolean joinRoom(String invitationId) {
        if(!client.isConnected())
            return false;

        RoomConfig.Builder builder = makeBasicRoomConfigBuilder();
        builder.setInvitationIdToAccept(invitationId);
        RoomConfig config = builder.build();
        client.joinRoom(config);
        return true;
    }

    public boolean leaveRoom(String roomId) {
        if (!client.isConnected())
            return false;

        // The scope itself, not a RoomListener, receives onLeftRoom for this call.
        client.leaveRoom(this, roomId);
        return true;
    }

    /**
     * The buffer to store after a load: data on STATUS_OK, closing the one it replaces; otherwise
     * the stored one, closing data.
     */
    private static <B extends DataBuffer<?>> B kept(B stored, int code, B data) {
        // Worked example: with stored A and data B, code OK closes A and returns B. With an error
        // code, B is closed and A is kept, so Unity goes on reading the previous results. When
        // stored is the same object as data, nothing is closed.
        if (code != GamesClient.STATUS_OK) {
            if (data != null)
                data.close();
            return stored;
        }
        if (stored != null && stored != data)
            stored.close();
        return data;
    }

    /**
     * Every loader below follows the same pattern: false when disconnected, otherwise true at
     * once. The callback stores the buffer through kept and sends the status code under the event
     * name Unity listens for.
     */
    public boolean loadAchievements() {
        if(!client.isConnected())
            return false;
        client.loadAchievements(new OnAchievementsLoadedListener() {
            @Override
            public void onAchievementsLoaded(int code, AchievementBuffer data) {
                achievements = kept(achievements, code, data);
                container.unitySendStatus("onAchievementsLoaded", code);
            }
        }, false);
        return true;
    }

    public boolean loadGame() {
        if(!client.isConnected())
            return false;
        client.loadGame(new OnGamesLoadedListener() {
            @Override
            public void onGamesLoaded(int code, GameBuffer data) {
                games = kept(games, code, data);
                container.unitySendStatus("onGamesLoaded", code);
            }
        });
        return true;
    }

    public boolean loadInvitablePlayers(int pageSize, boolean forceRefresh) {
        if(!client.isConnected())
            return false;
        client.loadInvitablePlayers(new OnPlayersLoadedListener() {
            @Override
            public void onPlayersLoaded(int code, PlayerBuffer data) {
                invitablePlayers = kept(invitablePlayers, code, data);
                container.unitySendStatus("onInvitablePlayersLoaded", code);
            }
        }, pageSize, forceRefresh);
        return true;
    }

    public boolean loadInvitations() {
        if(!client.isConnected())
            return false;
        client.loadInvitations(new OnInvitationsLoadedListener() {
            @Override
            public void onInvitationsLoaded(int code, InvitationBuffer data) {
                invitations = kept(invitations, code, data);
                container.unitySendStatus("onInvitationsLoaded", code);
            }
        });
        return true;
    }

    public boolean loadLeaderboardMetadata() {
        if(!client.isConnected())
            return false;
        client.loadLeaderboardMetadata(new OnLeaderboardMetadataLoadedListener() {
            @Override
            public void onLeaderboardMetadataLoaded(int code, LeaderboardBuffer data) {
                leaderboards = kept(leaderboards, code, data);
                container.unitySendStatus("onLeaderboardMetadataLoaded", code);
            }
        }, false);
        return true;
    }

    /**
     * The buffer from this call replaces invitablePlayers through kept, which closes the earlier
     * buffer on success. It is reported under its own event name, separate from the first page's.
     */
    public boolean loadMoreInvitablePlayers(int pageSize) {
        if(!client.isConnected())
            return false;
        client.loadMoreInvitablePlayers(new OnPlayersLoadedListener() {
            @Override
            public void onPlayersLoaded(int code, PlayerBuffer data) {
                invitablePlayers = kept(invitablePlayers, code, data);
                container.unitySendStatus("onMoreInvitablePlayersLoaded", code);
            }
        }, pageSize);
        return true;
    }

    public boolean loadPlayerCenteredScores(String leaderboardId, final int leaderboardSpan, final int leaderboardCollection, int maxResults) {
        // Rejected while another score load is pending, because both score loaders write the same
        // fields.
        if(!client.isConnected() || loadingScores)
            return false;
        loadingScores = true;
        client.loadPlayerCenteredScores(new OnLeaderboardScoresLoadedListener() {
            @Override
            public void onLeaderboardScoresLoaded(int code, Leaderboard source, LeaderboardScoreBuffer data) {
                // Cleared before anything else, so a failed load still allows the next request.
                loadingScores = false;
                // Span, collection and source change only on success, so they keep describing the
                // buffer that kept retains on failure.
                if (code == GamesClient.STATUS_OK) {
                    leaderboardScoresSpan = leaderboardSpan;
                    leaderboardScoresCollection = leaderboardCollection;
                    leaderboardScoresSource = source;
                }
                leaderboardScoresData = kept(leaderboardScoresData, code, data);
                container.unitySendStatus("onLeaderboardScoresLoaded", code);
            }
        }, leaderboardId, leaderboardSpan, leaderboardCollection, maxResults);
        return true;
    }

    /**
     * Same flow as loadPlayerCenteredScores; only the client call differs.
     */
    public boolean loadTopScores(String leaderboardId, final int leaderboardSpan, final int leaderboardCollection, int maxResults) {
        if(!client.isConnected() || loadingScores)
            return false;
        loadingScores = true;
        client.loadTopScores(new OnLeaderboardScoresLoadedListener() {
            @Override
            public void onLeaderboardScoresLoaded(int code, Leaderboard source, LeaderboardScoreBuffer data) {
                loadingScores = false;
                if (code == GamesClient.STATUS_OK) {
                    leaderboardScoresSpan = leaderboardSpan;
                    leaderboardScoresCollection = leaderboardCollection;
                    leaderboardScoresSource = source;
                }
                leaderboardScoresData = kept(leaderboardScoresData, code, data);
                container.unitySendStatus("onLeaderboardScoresLoaded", code);
            }
        }, leaderboardId, leaderboardSpan, leaderboardCollection, maxResults);
        return true;
    }

    @Override
    public void onConnected(Bundle bundle) {
        super.onConnected(bundle);
        // Clearing the flag here lets score loads start again on a new connection, even if an
        // earlier request's callback never arrived.
        loadingScores = false;

        // A registration failure is only logged. The connection stays up, but then no invitation
        // events reach Unity.
        try {
            client.registerInvitationListener(this);

        } catch (Exception e) {
            Log.d(TAG, "Failed to register invitations listener: " + e);
        }
    }

    /**
     * Room status events forwarded by RoomListener always send a fixed status of 0; Unity reads
     * the room itself through getStatusUpdatedRoom.
     */
    public void onConnectedToRoom(Room room) {
        statusUpdatedRoom = room;
        container.unitySendStatus("onConnectedToRoom", 0);
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
    }

    public void onDisconnectedFromRoom(Room room) {
        statusUpdatedRoom = room;
        container.unitySendStatus("onDisconnectedFromRoom", 0);
    }

    /**
     * Only the latest invitation is kept, so a second invitation arriving before Unity reads the
     * first overwrites it.
     */
    @Override
    public void onInvitationReceived(Invitation invitation) {
        receivedInvitation = invitation;
        container.unitySendStatus("onInvitationReceived", 0);
    }

    @Override
    public void onInvitationRemoved(String invitationId) {
        receivedInvitation = null;
        container.unitySendStatus("onInvitationRemoved", 0);
    }

    @Override
    public void onJoinedRoom(int code, Room room) {
        // A joined room is stored in createdRoom so that showRealTimeWaitingRoom also works for
        // players who joined. On failure the previous room stays, but the code is still sent.
        if (code == GamesClient.STATUS_OK) {
            createdRoom = room;
        }
        container.unitySendStatus("onRoomJoined", code);
    }

    @Override
    public void onLeftRoom(int code, String roomId) {
        // The message is the status code and the room id separated by a space; for example, code 0
        // and room id r1 give "0 r1".
        container.unitySendStatus("onRoomLeft", code + " " + roomId);
    }

    public void onPeerDeclined(Room room, java.util.List<String> peerIds) {
        statusUpdatedRoom = room;
        statusUpdatedParticipantIds = peerIds;
        container.unitySendStatus("onPeerDeclined", 0);
    }

    public void onPeerInvitedToRoom(Room room, java.util.List<String> peerIds) {
        statusUpdatedRoom = room;
        statusUpdatedParticipantIds = peerIds;
        container.unitySendStatus("onPeerInvitedToRoom", 0);
    }

    public void onPeerJoined(Room room, java.util.List<String> peerIds) {
        statusUpdatedRoom = room;
        statusUpdatedParticipantIds = peerIds;
        container.unitySendStatus("onPeerJoined", 0);
    }

    public void onPeerLeft(Room room, java.util.List<String> peerIds) {
        statusUpdatedRoom = room;
        statusUpdatedParticipantIds = peerIds;
        container.unitySendStatus("onPeerLeft", 0);
    }

    public void onPeersConnected(Room room, java.util.List<String> peerIds) {
        statusUpdatedRoom = room;
        statusUpdatedParticipantIds = peerIds;
        container.unitySendStatus("onPeersConnected", 0);
    }

    public void onPeersDisconnected(Room room, java.util.List<String> peerIds) {
        statusUpdatedRoom = room;
        statusUpdatedParticipantIds = peerIds;
        container.unitySendStatus("onPeersDisconnected", 0);
    }

    /**
     * Only the three request codes are handled; any other code is ignored without an event.
     */
    @Override
    public void onProxyActivityResult(int request, int response, Intent data) {
        switch(request) {
            case REQUEST_SHOW_SELECT_PLAYERS:
                // A cancel or missing data reports status 1 and leaves the previous
                // selectedPlayers in place.
                if (response != Activity.RESULT_OK || data == null) {
                    container.unitySendStatus("onPlayersSelected", 1);
                    break;
                }

                // A missing extra is turned into an empty list, so getSelectedPlayers is not null
                // after a successful pick.
                selectedPlayers = data.getStringArrayListExtra(GamesClient.EXTRA_PLAYERS);
                if (selectedPlayers == null) {
                    selectedPlayers = new ArrayList<String>();
                }

                // Both automatch counts default to 0 when absent; with an auto-match range of 1 to
                // 3 the message becomes "0 1 3".
                int minAutomatchPlayers = data.getIntExtra(GamesClient.EXTRA_MIN_AUTOMATCH_PLAYERS,0);
                int maxAutomatchPlayers = data.getIntExtra(GamesClient.EXTRA_MAX_AUTOMATCH_PLAYERS,0);

                container.unitySendStatus("onPlayersSelected", "0 " + minAutomatchPlayers + " " + maxAutomatchPlayers);
                break;
            case REQUEST_SHOW_INVITATION_INBOX:
                if (response != Activity.RESULT_OK || data == null) {
                    container.unitySendStatus("onInvitationSelected", 1);
                    break;
                }

                // Stores whatever the extra holds, null included, and status 0 is sent either way.
                selectedInvitation = data.getParcelableExtra(GamesClient.EXTRA_INVITATION);
                container.unitySendStatus("onInvitationSelected", 0);
                break;
            case REQUEST_SHOW_REALTIME_WAITING_ROOM:
                // The room is stored before any event is sent, even when the user cancelled the
                // screen.
                if(data != null) {
                    realtimeWaitingRoom = data.getParcelableExtra(GamesClient.EXTRA_ROOM);
                } else {
                    realtimeWaitingRoom = null;
                }
                // These are separate checks, not else-ifs; a response matching none of the three
                // sends no event at all.
                if(response == Activity.RESULT_OK) {
                    container.unitySendStatus("onWaitingRoomFinished", 0);
                }
                if(response == Activity.RESULT_CANCELED) {
                    container.unitySendStatus("onWaitingRoomCanceled", 0);
                }
                if(response == GamesClient.RESULT_LEFT_ROOM) {
                    container.unitySendStatus("onWaitingRoomLeft", 0);
                }
                break;
        }
    }

    /**
     * Only the latest message is stored, so a message arriving before Unity reads
     * getReceivedMessage replaces the earlier one. roomId comes from the listener that received
     * the message.
     */
    public void onRealTimeMessageReceived(String roomId, RealTimeMessage message) {
        receivedMessage = message;
        container.unitySendStatus("onRealTimeMessageReceived", "0 " + roomId);
    }

    public void onRoomAutoMatching(Room room) {
        statusUpdatedRoom = room;
        container.unitySendStatus("onRoomAutoMatching", 0);
    }

    @Override
    public void onRoomConnected(int code, Room room) {
        // connectedRoom changes only on success; the status code is sent either way.
        if (code == GamesClient.STATUS_OK) {
            connectedRoom = room;
        }
        container.unitySendStatus("onRoomConnected", code);
    }

    public void onRoomConnecting(Room room) {
        statusUpdatedRoom = room;
        container.unitySendStatus("onRoomConnecting", 0);
    }

    @Override
    public void onRoomCreated(int code, Room room) {
        // On failure createdRoom keeps its earlier value, which showRealTimeWaitingRoom would
        // still use.
        if (code == GamesClient.STATUS_OK) {
            createdRoom = room;
        }
        container.unitySendStatus("onRoomCreated", code);
    }

    /**
     * Returns the client's result for queuing the send. The delivery report sent later gives
     * status, room id, token and recipient separated by spaces, for example "0 r1 5 p2".
     */
    public int sendReliableRealTimeMessage(byte[] data, final String fRoomID, String recipientId) {
        // fRoomID is final so the callback can include it, because the client's callback supplies
        // only status, token and recipient.
        return client.sendReliableRealTimeMessage(new RealTimeReliableMessageSentListener() {
            @Override
            public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientId) {
                container.unitySendStatus("onRealTimeMessageSent", statusCode + " " + fRoomID + " " + tokenId + " " + recipientId);
            }
        }, data, fRoomID, recipientId);
    }

    public int sendUnreliableRealTimeMessage(byte[] data, String roomId, String recipientId) {
        return client.sendUnreliableRealTimeMessage(data, roomId, recipientId);
    }

    public int sendUnreliableRealTimeMessage(byte[] data, String roomId, String[] recipientId) {
        // The recipient array is copied into an ArrayList because the client call takes a list.
        return client.sendUnreliableRealTimeMessage(data, roomId, new ArrayList<String>(Arrays.asList(recipientId)));
    }

    public int sendUnreliableRealTimeMessageToAll(byte[] data, String roomId) {
        return client.sendUnreliableRealTimeMessageToAll(data, roomId);
    }

    /**
     * Screens with no result to report use Scope's startActivity; screens that must return a
     * result go through ProxyActivity instead.
     */
    public boolean showAchievements() {
        if(!client.isConnected())
            return false;
        startActivity(client.getAchievementsIntent());
        return true;
    }

    public boolean showAllLeaderboards() {
        if(!client.isConnected())
            return false;
        startActivity(client.getAllLeaderboardsIntent());
        return true;
    }

    /**
     * The choice comes back as onInvitationSelected. Unity can then read getSelectedInvitation and
     * pass its id to joinRoom.
     */
    public boolean showInvitationInbox() {
        if(!client.isConnected())
            return false;
        ProxyActivity.startForResult(UnityPlayer.currentActivity, client.getInvitationInboxIntent(), REQUEST_SHOW_INVITATION_INBOX);
        return true;
    }

    public boolean showLeaderboard(String leaderboardId) {
        if(!client.isConnected())
            return false;
        startActivity(client.getLeaderboardIntent(leaderboardId));
        return true;
    }

    public boolean showRealTimeWaitingRoom(int minParticipantsToStart) {
        if(!client.isConnected())
            return false;
        // Uses createdRoom, which is set only by a successful create or join and is null before
        // either.
        ProxyActivity.startForResult(UnityPlayer.currentActivity, client.getRealTimeWaitingRoomIntent(createdRoom, minParticipantsToStart), REQUEST_SHOW_REALTIME_WAITING_ROOM);
        return true;
    }

    public boolean showSelectPlayers(int minPlayers, int maxPlayers) {
        if(!client.isConnected())
            return false;
        // The result comes back as onPlayersSelected. The selected ids and automatch counts can
        // then be passed to createRoom.
        ProxyActivity.startForResult(UnityPlayer.currentActivity, client.getSelectPlayersIntent(minPlayers, maxPlayers), REQUEST_SHOW_SELECT_PLAYERS);
        return true;
    }

    @Override
    public void signOut() {
        // Signs out through the client only. Cached buffers, rooms and invitations are not cleared
        // here.
        client.signOut();
    }

}
