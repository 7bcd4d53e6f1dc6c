/*
 * Chainable holder of id, install state and condition type that the ResultEntry constructor
 * copies. Fields that are never set stay zero or null.
 */
package jp.co.imobile.android;

final class ResultEntryBuilder {

  int id;
  InstallState state;
  ConditionType conditionType;

  final ResultEntryBuilder setId(int id) {
    this.id = id;
    return this;
  }

  final ResultEntryBuilder setConditionType(ConditionType conditionType) {
    this.conditionType = conditionType;
    return this;
  }

  final ResultEntryBuilder setState(InstallState state) {
    this.state = state;
    return this;
  }

}
