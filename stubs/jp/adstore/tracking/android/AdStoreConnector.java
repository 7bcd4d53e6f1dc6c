/*
 * Plain stand-in for the AdStore tracking SDK (not the SDK): no network. It records each launch track and
 * each event with the package that sent it, and prints it, so a run or a test can see what reached it.
 */
package jp.adstore.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdStoreConnector {

	/** Each report, as "track PACKAGE" or "event PACKAGE VALUE". */
	public static final List<String> reports = new ArrayList<String>();

	public static void track(Context context) {
		report("track " + context.getPackageName());
	}

	public static void event(Context context, String value) {
		report("event " + context.getPackageName() + " " + value);
	}

	private static void report(String report) {
		synchronized (reports) {
			reports.add(report);
		}
		System.out.println("AdStore " + report);
	}
}
