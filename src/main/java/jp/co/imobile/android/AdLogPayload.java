package jp.co.imobile.android;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * What a request reports to the server: the install check's results (ResultGroup).
 */
final class AdLogPayload {

    private final List groups;

    AdLogPayload(List groups) {
        this.groups = groups;
    }

    final String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Object group : this.groups) {
            array.put(((ResultGroup) group).toJson());
        }
        return array.toString();
    }
}
