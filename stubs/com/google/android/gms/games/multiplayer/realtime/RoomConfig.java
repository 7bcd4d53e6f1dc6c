/*
 * Stand-in for a real-time room's configuration: its listeners, the invitation to accept, the
 * players to invite and the auto-match criteria.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Unlike the real RoomConfig, which hands its settings out through getters, this stub keeps them
 * in package-private fields with no getters.
 */
public final class RoomConfig {
	static final String MIN_AUTOMATCH = "min_automatch_players";
	static final String MAX_AUTOMATCH = "max_automatch_players";
	static final String EXCLUSIVE_BIT_MASK = "exclusive_bit_mask";

	final RoomUpdateListener updateListener;
	final RoomStatusUpdateListener statusListener;
	final RealTimeMessageReceivedListener messageListener;
	final String invitationId;
	final ArrayList<String> invitees;
	final Bundle autoMatchCriteria;

	private RoomConfig(Builder builder) {
		updateListener = builder.updateListener;
		statusListener = builder.statusListener;
		messageListener = builder.messageListener;
		invitationId = builder.invitationId;
		invitees = builder.invitees;
		autoMatchCriteria = builder.autoMatchCriteria;
	}

	public static Builder builder(RoomUpdateListener listener) {
		return new Builder(listener);
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt(MIN_AUTOMATCH, minAutoMatchPlayers);
		criteria.putInt(MAX_AUTOMATCH, maxAutoMatchPlayers);
		criteria.putLong(EXCLUSIVE_BIT_MASK, exclusiveBitMask);
		return criteria;
	}

	public static final class Builder {
		private final RoomUpdateListener updateListener;
		private RoomStatusUpdateListener statusListener;
		private RealTimeMessageReceivedListener messageListener;
		private String invitationId;
		private final ArrayList<String> invitees = new ArrayList<String>();
		private Bundle autoMatchCriteria;

		/**
		 * The real Builder rejects a null RoomUpdateListener here, while this stub accepts null
		 * and stores it.
		 */
		private Builder(RoomUpdateListener listener) {
			updateListener = listener;
		}

		public Builder setInvitationIdToAccept(String invitationId) {
			this.invitationId = invitationId;
			return this;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
			messageListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
			statusListener = listener;
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			autoMatchCriteria = criteria;
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			invitees.addAll(playerIds);
			return this;
		}

		public RoomConfig build() {
			return new RoomConfig(this);
		}
	}
}
