/*
 * Chainable holder for the key and ResultEntry list that the ResultGroup constructor copies into
 * an unmodifiable snapshot.
 */
package jp.co.imobile.android;

import java.util.List;

final class ResultGroupBuilder {

    String key;
    List results;

    final ResultGroupBuilder setKey(String key) {
        this.key = key;
        return this;
    }

    final ResultGroupBuilder setResults(List results) {
        this.results = results;
        return this;
    }
}
