/*
 * Turns one JSON condition object into an immutable value holding a name, an operation and a
 * condition type. parse reads the numeric "oat" and "ct" codes and maps each through ValueEnumUtil
 * with NONE as the fallback. It returns null as soon as either code maps to NONE, so callers must
 * drop null results.
 */
package jp.co.imobile.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 適用条件をあらわします
 *
 */
final class AdCondition {

    private final String name;
    private final ConditionOperation operation;
    private final ConditionType conditionType;

    private AdCondition(AdConditionBuilder builder) {
        this.name = builder.name;
        this.operation = builder.operation;
        this.conditionType = builder.conditionType;
    }

    final static AdCondition parse(JSONObject json) throws JSONException {
        AdConditionBuilder builder = new AdConditionBuilder();

        int value = json.getInt("oat");
        ConditionOperation operation = (ConditionOperation) ValueEnumUtil.fromBaseValue(ConditionOperation.operations(), Integer.valueOf(value), ConditionOperation.NONE);

        // An unknown "oat" code returns null before "ct" or "nm" are read, so a missing "ct" or
        // "nm" in that object does not raise a JSONException.
        if (operation == ConditionOperation.NONE) {
            return null;
        }
        builder.operation = operation;

        value = json.getInt("ct");
        ConditionType conditionType = (ConditionType) ValueEnumUtil.fromBaseValue(ConditionType.conditionTypes(), Integer.valueOf(value), ConditionType.NONE);

        if (conditionType == ConditionType.NONE) {
            return null;
        }
        builder.conditionType = conditionType;

        builder.name = json.getString("nm");

        return new AdCondition(builder);
    }

    final String getName() {
        return this.name;
    }

    final ConditionOperation getOperation() {
        return this.operation;
    }

    final ConditionType getConditionType() {
        return this.conditionType;
    }
}
