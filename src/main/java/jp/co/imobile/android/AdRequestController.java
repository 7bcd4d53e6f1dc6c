/*
 * Fetches a spot's ads from the ad server, and their images. nextAd fills the fetched queue with
 * one GET of /ads only when the queue is empty, then hands out one ad per call. fetchDrawable
 * loads an ad's image on its own. Both go through open, which sets 10-second timeouts. The queue
 * and adCount are state shared between calls, and nextAd is synchronized so two callers cannot
 * refill the queue at once. Every failure comes out as an AdRequestException carrying a setting,
 * network or unknown-error result.
 */
package jp.co.imobile.android;

import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the ad server for a controller: the spot's ads, adCount at a time, and their images.
 */
final class AdRequestController {

    /**
     * Sent as pid with every ads request.
     */
    private final int partnerId;
    /**
     * Kept, but nextAd takes mid and asid from the placement it is given, not from these two
     * fields.
     */
    private final int mediaId;
    private final int spotId;
    private final AdSettings config;
    /**
     * Read at each refill, so a change takes effect at the next request to the server, not for ads
     * already queued.
     */
    int adCount;
    /**
     * Holds TextAdDisplay objects in server order. poll takes them from the head, so they are
     * handed out first in, first out.
     */
    private final LinkedList fetched = new LinkedList();

    AdRequestController(int partnerId, int mediaId, int spotId, AdSettings config) {
        // With adCount 1, every nextAd call that finds the queue empty goes to the server for a
        // single ad.
        this(partnerId, mediaId, spotId, config, 1);
    }

    AdRequestController(int partnerId, int mediaId, int spotId, AdSettings config, int adCount) {
        this.partnerId = partnerId;
        this.mediaId = mediaId;
        this.spotId = spotId;
        this.config = config;
        this.adCount = adCount;
    }

    final AdSettings getConfig() {
        return this.config;
    }

    /**
     * The next ad for a slot, or null when the server has none for the spot. The server's ads come adCount at a
     * time, with the slot's log values, and are handed out in turn.
     */
    final synchronized TextAdDisplay nextAd(AdRequestParams params, AdPlacement placement) throws AdRequestException {
        // An answer with zero ads leaves the queue empty, so poll returns null and the next call
        // asks the server again.
        if (this.fetched.isEmpty()) {
            try {
                // test is sent as 1 or 0. uid is added only when a hashed device id exists, and lp
                // only when there is a payload; lp is URL-encoded JSON. The other values are
                // numbers and go unencoded, e.g. pid=3&mid=10&asid=20&count=1&test=0&la=0&lt=0.
                String query = "pid=" + this.partnerId + "&mid=" + placement.mediaId + "&asid=" + placement.spotId + "&count=" + this.adCount
                        + "&test=" + (this.config.test ? 1 : 0) + (this.config.deviceId != null ? "&uid=" + this.config.deviceId : "")
                        + "&la=" + params.logAdId + "&lt=" + params.logTimestamp
                        + (params.logPayload != null ? "&lp=" + URLEncoder.encode(params.logPayload.toJson(), "UTF-8") : "");
                // A body without an "ads" array raises JSONException, which is reported as
                // UNKNOWN_ERROR.
                JSONArray ads = get(this.config, "/ads", query).getJSONArray("ads");
                for (int i = 0; i < ads.length(); i++) {
                    // Each ad is added as soon as it is parsed. If a later ad fails to parse, the
                    // earlier ones stay queued and are served by later calls.
                    this.fetched.add(parseAd(ads.getJSONObject(i), AdIconType.ICON, placement));
                }
            } catch (JSONException e) {
                throw new AdRequestException(AdRequestResultType.UNKNOWN_ERROR, "bad ads answer: " + e.getMessage());
            } catch (IOException e) {
                // get already turns its own I/O errors into results, so this catches the encoding
                // failure of URLEncoder.encode.
                throw new AdRequestException(AdRequestResultType.UNKNOWN_ERROR, e.toString());
            }
        }
        // Removes the head of the queue, or returns null when it is empty.
        return (TextAdDisplay) this.fetched.poll();
    }

    /**
     * An ad from the server's JSON: id, title, url (where a touch goes), and its image (AdCreative).
     */
    static TextAdDisplay parseAd(JSONObject json, AdIconType type, AdPlacement placement) throws JSONException {
        // One AdCreative, built from the whole ad JSON, serves as both the ad list and the
        // house-ad list.
        List creatives = Collections.singletonList(new AdCreative(json));
        return new TextAdDisplay(new AdDisplayBuilder().setId(json.getInt("id")).setTitle(json.getString("title")).setUrl(json.getString("url"))
                .setType(type).setPlacement(placement).setAds(creatives).setHouseAds(creatives));
    }

    /**
     * Does not check the status code. An error status makes getInputStream throw IOException,
     * which becomes NETWORK_ERROR.
     */
    final Drawable fetchDrawable(int adId, String url) throws AdRequestException {
        try {
            HttpURLConnection connection = open(url);
            InputStream in = connection.getInputStream();
            try {
                // adId serves as the drawable's source name. createFromStream returns null when
                // the bytes cannot be decoded as an image.
                Drawable drawable = Drawable.createFromStream(in, String.valueOf(adId));
                if (drawable == null) {
                    throw new AdRequestException(AdRequestResultType.UNKNOWN_ERROR, "no image for ad " + adId);
                }
                return drawable;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new AdRequestException(AdRequestResultType.NETWORK_ERROR, e.toString());
        }
    }

    /**
     * GETs path?query from the ad server as JSON. An unknown spot (404) is a setting error.
     */
    static JSONObject get(AdSettings settings, String path, String query) throws AdRequestException {
        // A null or empty server fails before any connection is opened.
        if (!StringUtil.isNotEmpty(settings.server)) {
            throw new AdRequestException(AdRequestResultType.SETTING_ERROR, "no ad server is set (imobile.server)");
        }
        try {
            HttpURLConnection connection = open(settings.server + path + "?" + query);
            int status = connection.getResponseCode();
            // These AdRequestExceptions are not caught by the catch clauses below, so they reach
            // the caller unchanged.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new AdRequestException(AdRequestResultType.SETTING_ERROR, "the ad server does not know this spot: " + query);
            } else if (status != HttpURLConnection.HTTP_OK) {
                throw new AdRequestException(AdRequestResultType.NETWORK_ERROR, "ad server answered " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                // Copies 4 KB at a time until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0;) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A body that is not a JSON object becomes UNKNOWN_ERROR, with the path in the
            // message.
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException e) {
            throw new AdRequestException(AdRequestResultType.NETWORK_ERROR, e.toString());
        } catch (JSONException e) {
            throw new AdRequestException(AdRequestResultType.UNKNOWN_ERROR, "bad answer from " + path + ": " + e.getMessage());
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both the connect and read timeouts are 10000 ms.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }
}
