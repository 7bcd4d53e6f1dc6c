package net.cyvenor.sdk;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue of tapped offers, kept as JSON in the preferences (cyvenor_tap_history), and the reports on
 * them: the tap, then for each offer whose wait is over the install, the reward and its hand-over to the
 * Receiver. Offers that end in error (installed by another app: 201, duplicated: 202) are handed to
 * Receiver.finalizeOnError and written to cyvenor_result_errors as lines "app\tcampaign\tcode\tdetail".
 */
final class JsonReports {

	private static final int MAX_ERROR_LINES = 30;

	private static final Object LOCK = new Object();

	private static List<Offer> queue = new ArrayList<Offer>();

	private JsonReports() {
	}

	static void initialize() throws JSONException {
		synchronized (LOCK) {
			List<Offer> offers = new ArrayList<Offer>();
			JSONArray saved = new JSONArray(Const.getPreferences().getString(Const.TAP_HISTORY_KEY, "[]"));
			for (int i = 0; i < saved.length(); i++) {
				offers.add(new Offer(saved.getJSONObject(i)));
			}
			queue = offers;
		}
	}

	/** Reports the tap on the offer and queues it; throws when the server refuses the tap. */
	static void reportTap(OfferBuilder builder, String cuid, String scn) throws Exception {
		synchronized (LOCK) {
			Offer offer = null;
			for (Offer queued : queue) {
				if (queued.getAppId().equals(builder.getAppId()) && queued.getCampaignId().equals(builder.getCampaignId())) {
					offer = queued;
				}
			}
			if (offer == null) {
				offer = new Offer(builder, cuid, scn);
			}
			if (!offer.tap()) {
				throw new Exception("Tap not accepted: " + offer.getErrorCode());
			}
			if (!queue.contains(offer)) {
				queue.add(offer);
			}
			save();
		}
	}

	/**
	 * Sends the install reports. Receiver callbacks run on the UI thread while this waits for them, so
	 * on the UI thread the reports are sent from a worker thread.
	 */
	static void reportInstall() throws Exception {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			sendInstallReports();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					sendInstallReports();
				} catch (Exception e) {
					Logger.error("JsonReports", "reportInstall: " + e);
				}
			}
		}).start();
	}

	private static void sendInstallReports() throws Exception {
		synchronized (LOCK) {
			try {
				Collections.sort(queue);
				for (Iterator<Offer> it = queue.iterator(); it.hasNext();) {
					Offer offer = it.next();
					if (offer.isExpired()) {
						it.remove();
						continue;
					}
					if (!offer.isSendOfferStatus()) {
						continue;
					}
					offer.notifyInstall();
					offer.confirmInstall();
					offer.retrieveReward();
					int status = offer.getStatus();
					if (status == Offer.STATUS_ALL_PASSED) {
						it.remove();
						continue;
					}
					if ((status == Offer.STATUS_ERROR_INSTALLED_BY_ANOTHER_APP || status == Offer.STATUS_ERROR_INSTALLED_DUPLICATED)
							&& offer.finalizeOnError2()) {
						addError(offer);
						it.remove();
						continue;
					}
					offer.checkStatus();
				}
			} finally {
				save();
			}
		}
	}

	/** Sets every queued offer back to before its tap report. */
	static void resetHistory() throws JSONException {
		synchronized (LOCK) {
			for (Offer offer : queue) {
				offer.resetStatus();
			}
			save();
		}
	}

	static String getErrorJson() {
		JSONArray errors = new JSONArray();
		for (String line : Const.getPreferences().getString(Const.RESULT_ERRORS_KEY, "").split("\n")) {
			String[] pieces = line.split("\t", -1);
			if (pieces.length >= 4) {
				try {
					errors.put(new JSONObject().put("label", pieces[0]).put("campaign", pieces[1])
							.put("code", pieces[2]).put("detail", pieces[3]));
				} catch (JSONException e) {
					Logger.error("JsonReports", e.getMessage());
				}
			}
		}
		return errors.toString();
	}

	static String getQueueJson() throws JSONException {
		synchronized (LOCK) {
			JSONArray offers = new JSONArray();
			for (Offer offer : queue) {
				offers.put(offer.toJson());
			}
			return offers.toString();
		}
	}

	private static void save() throws JSONException {
		Const.getPreferences().edit().putString(Const.TAP_HISTORY_KEY, getQueueJson()).commit();
	}

	private static void addError(Offer offer) {
		StringBuilder lines = new StringBuilder();
		lines.append(offer.getAppName()).append('\t').append(offer.getCampaignId()).append('\t')
				.append(offer.getStatus()).append('\t').append(offer.getErrorCode().replace('\t', ' ').replace('\n', ' '));
		String[] old = Const.getPreferences().getString(Const.RESULT_ERRORS_KEY, "").split("\n");
		for (int i = 0; i < old.length && i < MAX_ERROR_LINES - 1; i++) {
			if (old[i].length() > 0) {
				lines.append('\n').append(old[i]);
			}
		}
		Const.getPreferences().edit().putString(Const.RESULT_ERRORS_KEY, lines.toString()).commit();
	}
}
