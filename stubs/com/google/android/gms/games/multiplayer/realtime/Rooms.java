/*
 * Stand-in only (no such class in Google Play services): the in-memory real-time multiplayer service
 * behind the stand-in GamesClient. Clients of different players in one process meet here: rooms are
 * created, auto-matched with another player's open room, joined through invitations, left; messages go
 * to the other participants' listeners. Every callback runs on the main thread.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.Game;
import com.google.android.gms.games.GamesBackend;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room.Member;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Rooms {

	private interface Event {
		void to(RoomStatusUpdateListener listener);
	}

	private static final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	/** Open invitations, and the player each one is for. */
	private static final Map<String, Invitation> invitations = new LinkedHashMap<String, Invitation>();
	private static final Map<String, String> invitees = new HashMap<String, String>();
	private static final Map<OnInvitationReceivedListener, String> listeners = new LinkedHashMap<OnInvitationReceivedListener, String>();
	private static int counter;

	private Rooms() {
	}

	public static void reset() {
		rooms.clear();
		invitations.clear();
		invitees.clear();
		listeners.clear();
		counter = 0;
	}

	public static Room room(String roomId) {
		return rooms.get(roomId);
	}

	public static Invitation invitation(String invitationId) {
		return invitations.get(invitationId);
	}

	/** The player's open invitations, oldest first. */
	public static List<Invitation> inbox(Player player) {
		List<Invitation> inbox = new ArrayList<Invitation>();
		for (Invitation invitation : invitations.values()) {
			if (player.getPlayerId().equals(invitees.get(invitation.getInvitationId()))) {
				inbox.add(invitation);
			}
		}
		return inbox;
	}

	public static void listen(Player player, OnInvitationReceivedListener listener) {
		listeners.put(listener, player.getPlayerId());
	}

	public static void unlisten(OnInvitationReceivedListener listener) {
		listeners.remove(listener);
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/** Posts the event to the status listener of each member in the room but one. */
	private static void tell(Room room, Member except, Event event) {
		for (final Member member : room.with(Room.JOINED)) {
			final RoomStatusUpdateListener listener = member.config.statusListener;
			if (member != except && listener != null) {
				post(() -> event.to(listener));
			}
		}
	}

	public static void create(Player player, Game game, final RoomConfig config) {
		Bundle criteria = config.autoMatchCriteria;
		int min = criteria == null ? 0 : criteria.getInt(RoomConfig.MIN_AUTOMATCH);
		int max = criteria == null ? 0 : Math.max(min, criteria.getInt(RoomConfig.MAX_AUTOMATCH));
		if (min > 0 || max > 0) {
			// Only the minimum and maximum counts are used and the exclusive bit mask is never
			// read, so any auto-matching room with a free slot takes the player, unlike the
			// library's matching, which keeps players with overlapping masks apart.
			for (final Room room : rooms.values()) {
				if (room.status == Room.ROOM_STATUS_AUTO_MATCHING && room.autoJoined < room.autoMax && room.member(player) == null) {
					room.autoJoined++;
					Member member = room.add(player, Room.JOINED, config);
					post(() -> config.updateListener.onRoomCreated(GamesClient.STATUS_OK, room));
					joined(room, member);
					return;
				}
			}
		}
		final Room room = new Room("room_" + ++counter, min, max);
		rooms.put(room.getRoomId(), room);
		Member creator = room.add(player, Room.JOINED, config);
		final List<String> invited = new ArrayList<String>();
		for (String playerId : config.invitees) {
			Player invitee = GamesBackend.playerById(playerId);
			if (invitee != null && room.member(invitee) == null) {
				invited.add(room.add(invitee, Room.INVITED, null).id());
				final Invitation invitation = new Invitation("invitation_" + ++counter, game, creator.participant, room.getRoomId());
				invitations.put(invitation.getInvitationId(), invitation);
				invitees.put(invitation.getInvitationId(), playerId);
				for (final Map.Entry<OnInvitationReceivedListener, String> listener : listeners.entrySet()) {
					if (listener.getValue().equals(playerId)) {
						post(() -> listener.getKey().onInvitationReceived(invitation));
					}
				}
			}
		}
		update(room);
		post(() -> config.updateListener.onRoomCreated(GamesClient.STATUS_OK, room));
		if (!invited.isEmpty()) {
			tell(room, null, l -> l.onPeerInvitedToRoom(room, invited));
		}
		if (room.status == Room.ROOM_STATUS_AUTO_MATCHING) {
			tell(room, null, l -> l.onRoomAutoMatching(room));
		}
	}

	public static void join(Player player, final RoomConfig config) {
		Invitation invitation = invitations.get(config.invitationId);
		final Room room = invitation == null || !player.getPlayerId().equals(invitees.get(config.invitationId)) ? null : rooms.get(invitation.getRoomId());
		final Member member = room == null ? null : room.member(player);
		if (member == null || member.status != Room.INVITED) {
			post(() -> config.updateListener.onJoinedRoom(GamesClient.STATUS_INTERNAL_ERROR, null));
			return;
		}
		invitations.remove(config.invitationId);
		member.status = Room.JOINED;
		member.config = config;
		post(() -> config.updateListener.onJoinedRoom(GamesClient.STATUS_OK, room));
		joined(room, member);
	}

	private static void joined(Room room, Member member) {
		final List<String> ids = Collections.singletonList(member.id());
		tell(room, member, l -> l.onPeerJoined(room, ids));
		update(room);
	}

	/** Works out the room's status; once nobody is left to answer or to match, everyone in it connects. */
	private static void update(final Room room) {
		if (room.status == Room.ROOM_STATUS_ACTIVE) {
			return;
		}
		final List<Member> in = room.with(Room.JOINED);
		room.status = !room.with(Room.INVITED).isEmpty() ? Room.ROOM_STATUS_INVITING
				: room.autoJoined < room.autoMin ? Room.ROOM_STATUS_AUTO_MATCHING : Room.ROOM_STATUS_CONNECTING;
		if (room.status != Room.ROOM_STATUS_CONNECTING || in.size() < 2) {
			return;
		}
		room.status = Room.ROOM_STATUS_ACTIVE;
		for (final Member member : in) {
			member.connected = true;
			final List<String> peers = new ArrayList<String>();
			for (Member other : in) {
				if (other != member) {
					peers.add(other.id());
				}
			}
			final RoomStatusUpdateListener status = member.config.statusListener;
			if (status != null) {
				post(() -> status.onConnectedToRoom(room));
				post(() -> status.onPeersConnected(room, peers));
			}
			post(() -> member.config.updateListener.onRoomConnected(GamesClient.STATUS_OK, room));
		}
	}

	public static void leave(Player player, final RoomUpdateListener listener, final String roomId) {
		final Room room = rooms.get(roomId);
		final Member member = room == null ? null : room.member(player);
		if (member == null || member.status != Room.JOINED) {
			post(() -> listener.onLeftRoom(GamesClient.STATUS_INTERNAL_ERROR, roomId));
			return;
		}
		boolean wasConnected = member.connected;
		member.status = Room.LEFT;
		member.connected = false;
		final RoomStatusUpdateListener status = member.config.statusListener;
		if (wasConnected && status != null) {
			post(() -> status.onDisconnectedFromRoom(room));
		}
		post(() -> listener.onLeftRoom(GamesClient.STATUS_OK, roomId));
		final List<String> ids = Collections.singletonList(member.id());
		tell(room, member, l -> l.onPeerLeft(room, ids));
		if (wasConnected) {
			tell(room, member, l -> l.onPeersDisconnected(room, ids));
		}
		if (room.with(Room.JOINED).isEmpty()) {
			rooms.remove(roomId);
			for (final Invitation invitation : new ArrayList<Invitation>(invitations.values())) {
				if (invitation.getRoomId().equals(roomId)) {
					String invitee = invitees.get(invitation.getInvitationId());
					invitations.remove(invitation.getInvitationId());
					for (final Map.Entry<OnInvitationReceivedListener, String> entry : listeners.entrySet()) {
						if (entry.getValue().equals(invitee)) {
							post(() -> entry.getKey().onInvitationRemoved(invitation.getInvitationId()));
						}
					}
				}
			}
		}
	}

	public static void decline(Player player, String invitationId) {
		Invitation invitation = invitations.get(invitationId);
		if (invitation == null || !player.getPlayerId().equals(invitees.get(invitationId))) {
			return;
		}
		invitations.remove(invitationId);
		final Room room = rooms.get(invitation.getRoomId());
		Member member = room.member(player);
		member.status = Room.DECLINED;
		final List<String> ids = Collections.singletonList(member.id());
		tell(room, member, l -> l.onPeerDeclined(room, ids));
		update(room);
	}

	public static void dismiss(Player player, String invitationId) {
		if (player.getPlayerId().equals(invitees.get(invitationId))) {
			invitations.remove(invitationId);
		}
	}

	/**
	 * Sends data to the room's other connected participants named (all of them when recipients is
	 * null). A reliable send answers with a token that its listener gets again; a failed send with
	 * STATUS_REAL_TIME_MESSAGE_FAILED.
	 */
	public static int send(Player player, String roomId, List<String> recipients, final byte[] data, boolean reliable,
			final RealTimeReliableMessageSentListener sentListener) {
		Room room = rooms.get(roomId);
		final Member from = room == null ? null : room.member(player);
		List<Member> to = new ArrayList<Member>();
		if (from != null && from.connected) {
			for (Member member : room.with(Room.JOINED)) {
				if (member != from && member.connected && (recipients == null || recipients.contains(member.id()))) {
					to.add(member);
				}
			}
		}
		if (to.isEmpty()) {
			return GamesClient.STATUS_REAL_TIME_MESSAGE_FAILED;
		}
		final int token = reliable ? ++counter : GamesClient.STATUS_OK;
		for (final Member member : to) {
			final RealTimeMessageReceivedListener listener = member.config.messageListener;
			if (listener != null) {
				// Every connected recipient gets the message, unreliable or not, whereas real-time
				// unreliable messages may be lost or arrive out of order; each recipient gets its
				// own copy of the data.
				post(() -> listener.onRealTimeMessageReceived(new RealTimeMessage(from.id(), data.clone())));
			}
			if (reliable && sentListener != null) {
				post(() -> sentListener.onRealTimeMessageSent(GamesClient.STATUS_OK, token, member.id()));
			}
		}
		return token;
	}
}
