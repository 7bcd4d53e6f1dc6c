/*
 * Stand-in for a real-time room. The in-memory service (Rooms) keeps it up to date; it travels in
 * intents as its id.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

public final class Room implements Parcelable {
	public static final int ROOM_STATUS_INVITING = 0;
	public static final int ROOM_STATUS_AUTO_MATCHING = 1;
	public static final int ROOM_STATUS_CONNECTING = 2;
	public static final int ROOM_STATUS_ACTIVE = 3;
	public static final int ROOM_VARIANT_ANY = -1;

	static final int INVITED = 1;
	static final int JOINED = 2;
	static final int DECLINED = 3;
	static final int LEFT = 4;

	/** A seat in the room: the participant, where they are, and the listeners their config gave. */
	static final class Member {
		final Participant participant;
		int status;
		boolean connected;
		RoomConfig config;

		Member(Participant participant, int status, RoomConfig config) {
			this.participant = participant;
			this.status = status;
			this.config = config;
		}

		String id() {
			return participant.getParticipantId();
		}
	}

	private final String roomId;
	private final long creationTimestamp;
	final int autoMin;
	final int autoMax;
	int autoJoined;
	int status;
	final List<Member> members = new ArrayList<Member>();

	Room(String roomId, int autoMin, int autoMax) {
		this.roomId = roomId;
		this.autoMin = autoMin;
		this.autoMax = autoMax;
		this.creationTimestamp = System.currentTimeMillis();
	}

	Member add(Player player, int status, RoomConfig config) {
		Member member = new Member(new Participant(roomId + "_p" + (members.size() + 1), player.getDisplayName(), player.getPlayerId()), status, config);
		members.add(member);
		return member;
	}

	/** The player's seat, while they are invited or in the room. */
	Member member(Player player) {
		for (Member member : members) {
			if (member.participant.getPlayerId().equals(player.getPlayerId()) && (member.status == INVITED || member.status == JOINED)) {
				return member;
			}
		}
		return null;
	}

	List<Member> with(int status) {
		List<Member> list = new ArrayList<Member>();
		for (Member member : members) {
			if (member.status == status) {
				list.add(member);
			}
		}
		return list;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getCreatorId() {
		return members.get(0).id();
	}

	/**
	 * Always empty here; the library's room returns its description.
	 */
	public String getDescription() {
		return "";
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Always the any-variant value, while the library's room reports the variant its config asked
	 * for.
	 */
	public int getVariant() {
		return ROOM_VARIANT_ANY;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Those invited and those in the room. */
	public ArrayList<Participant> getParticipants() {
		ArrayList<Participant> participants = new ArrayList<Participant>();
		for (Member member : members) {
			if (member.status == INVITED || member.status == JOINED) {
				participants.add(member.participant);
			}
		}
		return participants;
	}

	public ArrayList<String> getParticipantIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Participant participant : getParticipants()) {
			ids.add(participant.getParticipantId());
		}
		return ids;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the id goes into the parcel; reading it back fetches the live room from Rooms, or
		// null once the room has been removed.
		out.writeString(roomId);
	}

	public static final Parcelable.Creator<Room> CREATOR = new Parcelable.Creator<Room>() {
		public Room createFromParcel(Parcel in) {
			return Rooms.room(in.readString());
		}

		public Room[] newArray(int size) {
			return new Room[size];
		}
	};
}
