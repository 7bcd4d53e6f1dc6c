/*
 * Stand-in for an invitation to a real-time room. It travels in intents as its id, which the
 * in-memory service looks up again.
 */
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Game;
import com.google.android.gms.games.multiplayer.realtime.Rooms;

public final class Invitation implements Parcelable {
	private final String invitationId;
	private final Game game;
	private final Participant inviter;
	private final String roomId;

	public Invitation(String invitationId, Game game, Participant inviter, String roomId) {
		this.invitationId = invitationId;
		this.game = game;
		this.inviter = inviter;
		this.roomId = roomId;
	}

	public String getInvitationId() {
		return invitationId;
	}

	public Game getGame() {
		return game;
	}

	public Participant getInviter() {
		return inviter;
	}

	public String getRoomId() {
		return roomId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes only the id, while the library's invitation parcels its full data; reading it
		// back looks the id up in Rooms and gives null once the invitation has been dropped there.
		out.writeString(invitationId);
	}

	public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>() {
		public Invitation createFromParcel(Parcel in) {
			return Rooms.invitation(in.readString());
		}

		public Invitation[] newArray(int size) {
			return new Invitation[size];
		}
	};
}
