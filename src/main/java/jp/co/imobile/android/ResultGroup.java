/*
 * Immutable group of ResultEntry items under one key. toJson writes an object with a "key" string
 * and a "results" array that holds each entry's own JSON in list order.
 */
package jp.co.imobile.android;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * キーごとの判定結果のグループをあらわします
 *
 */
final class ResultGroup {

    private final String key;
    private final List results;

    ResultGroup(ResultGroupBuilder builder) {
        this.key = builder.key;
        // A null builder list becomes an empty list, so toJson then writes an empty "results"
        // array instead of failing.
        if (builder.results == null) {
            this.results = Collections.unmodifiableList(Collections.<ResultEntry>emptyList());
        } else {
            this.results = Collections.unmodifiableList(new CopyOnWriteArrayList<ResultEntry>(builder.results));
        }
    }

    final JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject();

        ret.put("key", this.key);

        JSONArray array = new JSONArray();
        for (ResultEntry ent : (List <ResultEntry>)this.results) {
            array.put(ent.toJson());
        }
        ret.put("results", array);

        return ret;
    }
}
