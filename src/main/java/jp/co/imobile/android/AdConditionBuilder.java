/*
 * Mutable holder that AdCondition.parse fills field by field before it constructs an AdCondition.
 */
package jp.co.imobile.android;

final class AdConditionBuilder {

    String name;
    ConditionOperation operation;
    ConditionType conditionType;

}
