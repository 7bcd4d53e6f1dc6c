/*
 * Parses a JSON object into an immutable group holding an integer id and a list of AdConditions.
 * parse requires "id" and treats a missing "cns" array as no conditions. It keeps only the
 * conditions that AdCondition.parse accepts, so the list can be shorter than the JSON array. The
 * constructor copies the builder's list into an unmodifiable snapshot.
 */
package jp.co.imobile.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 適用条件グループをあらわします
 *
 */
final class ConditionGroup {

    private final int id;
    private final List conditions;

    private ConditionGroup(ConditionGroupBuilder builder) {
        this.id = builder.id;
        if (builder.conditions == null) {
            this.conditions = Collections.unmodifiableList(Collections.<AdCondition>emptyList());
        } else {
            this.conditions = Collections.unmodifiableList(new CopyOnWriteArrayList(builder.conditions));
        }
    }

    final static ConditionGroup parse(JSONObject json) throws JSONException {
        ConditionGroupBuilder builder = new ConditionGroupBuilder();

        builder.id = json.getInt("id");

        JSONArray jsonConditions = json.optJSONArray("cns");

        List<AdCondition> conditions = new ArrayList<AdCondition>();
        if (jsonConditions != null) {
            int count = jsonConditions.length();
            for (int i = 0; i < count; i++) {
                AdCondition condition = AdCondition.parse(jsonConditions.getJSONObject(i));
                // AdCondition.parse returns null for an unknown operation or condition type. For
                // example, a "cns" of three entries where one has an unknown "oat" yields a
                // two-element list.
                if (condition != null) {
                    conditions.add(condition);
                }
            }
        }
        builder.conditions = conditions;

        return new ConditionGroup(builder);
    }

    /**
     * このインスタンスのIDを返します
     *
     * @return ID
     */
    final int getId() {
        return this.id;
    }

    /**
     * このインスタンスが保持しているAdConditionのリストを返します
     *
     * @return AdConditionのリスト
     */
    final List getConditions() {
        return this.conditions;
    }
}
