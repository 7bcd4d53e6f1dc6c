/*
 * Mutable holder that ConditionGroup.parse fills before the ConditionGroup constructor copies it.
 */
package jp.co.imobile.android;

import java.util.List;

final class ConditionGroupBuilder {

    int id;
    List conditions;

}
