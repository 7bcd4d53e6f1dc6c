/*
 * Stand-in for the GCM client library's registrar: register/unregister ask the GCM stand-in
 * (jp.welvivo.server.GcmCloud) and its answer reaches the app as a REGISTRATION broadcast.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import jp.welvivo.server.GcmCloud;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		Intent answer = answer(context);
		try {
			String senders = senderIds.length == 1 ? senderIds[0] : String.join(",", senderIds);
			answer.putExtra("registration_id", GcmCloud.register(context, senders));
		} catch (IOException e) {
			answer.putExtra("error", e.getMessage());
		}
		context.sendBroadcast(answer);
	}

	public static void unregister(Context context) {
		GcmCloud.unregister(context);
		context.sendBroadcast(answer(context).putExtra("unregistered", context.getPackageName()));
	}

	private static Intent answer(Context context) {
		return new Intent(GcmCloud.REGISTRATION).setPackage(context.getPackageName()).addCategory(context.getPackageName());
	}
}
