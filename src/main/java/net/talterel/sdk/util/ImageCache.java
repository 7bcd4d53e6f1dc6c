/*
 * Holds a process-wide map from URL to a softly referenced Bitmap. getImage returns null both for
 * an unknown URL and for an entry whose bitmap the garbage collector has already cleared. Entries
 * are never removed, and setImage replaces any earlier entry for the same URL.
 */
package net.talterel.sdk.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {

	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String,SoftReference<Bitmap>>();

public static Bitmap getImage(String url){
     SoftReference<Bitmap> sref = cache.get(url);
     if(sref != null){
    	 	AdcLog.debug("ImageCache hit!:" + url);
         return sref.get();
     }
     return null; 
}

public static void setImage(String url, Bitmap image){
     SoftReference<Bitmap> sref = new SoftReference<Bitmap>(image);
     cache.put(url, sref);
}

}
