/*
 * Stand-in for the buffer of loaded games.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.data.DataBuffer;

import java.util.Collection;

public final class GameBuffer extends DataBuffer<Game> {
	GameBuffer(Collection<Game> items) {
		super(items);
	}
}
