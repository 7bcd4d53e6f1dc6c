/*
 * Stand-in for the GCM client library's service: it turns the REGISTRATION answer into onRegistered,
 * onError or onUnregistered, and a message from one of its senders into onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import jp.welvivo.server.GcmCloud;

/**
 * Routes a registration answer to onRegistered, onUnregistered or onError by its extras; messages
 * reach onMessage only from a listed sender.
 */
public abstract class GCMBaseIntentService extends IntentService {

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		this.senderIds = senderIds;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (GcmCloud.REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("registration_id") != null) {
				onRegistered(this, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(this, intent.getStringExtra("unregistered"));
			} else {
				onError(this, intent.getStringExtra("error"));
			}
		} else if (GcmCloud.RECEIVE.equals(intent.getAction()) && Arrays.asList(senderIds).contains(intent.getStringExtra("from"))) {
			onMessage(this, intent);
		}
	}
}
