// Stand-in for Couchbase Lite, which no registry reached here serves: one row of a query's result.
package com.couchbase.lite;

import java.util.Map;

public class Result {

    private final Map<String, Object> columns;

    Result(Map<String, Object> columns) {
        this.columns = columns;
    }

    public int getInt(String key) {
        return columns.get(key) instanceof Number number ? number.intValue() : 0;
    }

    /** The columns as a new mutable map; a missing value has no key. */
    public Map<String, Object> toMap() {
        return Document.copy(columns);
    }
}
