/*
 * Stand-in for Google Play services' data buffers: a read-only list of the loaded items.
 */
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataBuffer<T> {
	private final List<T> items;

	public DataBuffer(Collection<? extends T> items) {
		this.items = new ArrayList<T>(items);
	}

	public int getCount() {
		return items.size();
	}

	public T get(int position) {
		return items.get(position);
	}

	public void close() {
		items.clear();
	}
}
