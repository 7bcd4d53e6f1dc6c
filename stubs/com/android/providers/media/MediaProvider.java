/*
 * Stand-in for the phone's media provider (authority "media"): what MediaStore.Images.Media.EXTERNAL_CONTENT_URI
 * answers on a device. It lists the image files (jpg, jpeg, png, gif) found under the external storage directory
 * at query time, one row each, with the columns asked for: _id, _data (path), _display_name (file name),
 * bucket_display_name (folder name), bucket_id, mime_type, date_added, _size; a query for one picture (the _id
 * appended, .../images/media/ID) answers that picture's row alone. Read-only. The start command and the
 * tests register it with Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection : new String[] { "_id", "_data", "_display_name", "bucket_display_name" };
		MatrixCursor cursor = new MatrixCursor(columns);
		List<File> images = new ArrayList<File>();
		collect(Environment.getExternalStorageDirectory(), images);
		String last = uri.getLastPathSegment();
		long one = last.matches("\\d+") ? Long.parseLong(last) : 0; // 0: every picture
		for (int i = 0; i < images.size(); i++) {
			if (one != 0 && one != i + 1) {
				continue;
			}
			File f = images.get(i);
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++) {
				String col = columns[c];
				row[c] = col.equals("_id") ? (Object) (long) (i + 1) : col.equals("_data") ? f.getPath() : col.equals("_display_name") ? f.getName()
						: col.equals("bucket_display_name") ? f.getParentFile().getName() : col.equals("bucket_id") ? (Object) (long) f.getParent().hashCode()
						: col.equals("mime_type") ? (f.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg")
						: col.equals("date_added") ? (Object) (f.lastModified() / 1000) : col.equals("_size") ? (Object) f.length() : null;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	private static void collect(File dir, List<File> out) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) {
				collect(f, out);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")) {
				out.add(f);
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/image";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
