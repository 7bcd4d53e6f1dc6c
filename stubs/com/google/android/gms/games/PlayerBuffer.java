/*
 * Stand-in for the buffer of loaded players.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.data.DataBuffer;

import java.util.Collection;

public final class PlayerBuffer extends DataBuffer<Player> {
	PlayerBuffer(Collection<Player> items) {
		super(items);
	}
}
