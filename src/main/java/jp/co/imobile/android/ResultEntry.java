/*
 * Immutable install result for one condition, copied from a ResultEntryBuilder. toJson writes it
 * as an object with "id", "st" (the InstallState number) and "ct" (the condition type code).
 */
package jp.co.imobile.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 条件ごとのインストール状態の判定結果をあらわします
 *
 */
final class ResultEntry {

  private final InstallState state;
  private final int id;
  private final ConditionType conditionType;

  ResultEntry(ResultEntryBuilder builder)
  {
    this.id = builder.id;
    this.state = builder.state;
    this.conditionType = builder.conditionType;
  }

  final JSONObject toJson() throws JSONException {
    JSONObject ret = new JSONObject();

    ret.put("id", this.id);

    ret.put("st", this.state.getValue());
    ret.put("ct", this.conditionType.getCode());

    return ret;
  }
}
