/*
 * Stand-in for the buffer of loaded invitations.
 */
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.data.DataBuffer;

import java.util.Collection;

public final class InvitationBuffer extends DataBuffer<Invitation> {
	public InvitationBuffer(Collection<Invitation> items) {
		super(items);
	}
}
