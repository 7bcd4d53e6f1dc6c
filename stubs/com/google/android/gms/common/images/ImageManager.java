/*
 * Stand-in for Google Play services' ImageManager: reads the image behind a uri (content, file or
 * android.resource) and hands it over as a drawable on the main thread, or null when it cannot be read.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

public final class ImageManager {

	public interface OnImageLoadedListener {
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private ImageManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static ImageManager create(Context context) {
		return new ImageManager(context);
	}

	public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
		Drawable drawable = null;
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null) {
					drawable = new BitmapDrawable(context.getResources(), bitmap);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			drawable = null;
		}
		final Drawable loaded = drawable;
		handler.post(new Runnable() {
			public void run() {
				listener.onImageLoaded(uri, loaded, true);
			}
		});
	}
}
