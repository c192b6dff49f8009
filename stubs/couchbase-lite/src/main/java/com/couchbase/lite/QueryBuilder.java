// Stand-in for Couchbase Lite, which no registry reached here serves: where queries start.
package com.couchbase.lite;

public final class QueryBuilder {

    private QueryBuilder() {
    }

    public static Query select(SelectResult... selects) {
        return new Query(selects);
    }
}
