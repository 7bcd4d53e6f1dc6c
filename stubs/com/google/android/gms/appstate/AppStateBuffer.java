/*
 * Stand-in for the buffer of saved app states.
 */
package com.google.android.gms.appstate;

import com.google.android.gms.common.data.DataBuffer;

import java.util.Collection;

public final class AppStateBuffer extends DataBuffer<AppState> {
	AppStateBuffer(Collection<AppState> states) {
		super(states);
	}
}
