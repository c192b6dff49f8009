// Stand-in for Couchbase Lite, which no registry reached here serves: the rows a query returned.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;

public class ResultSet implements AutoCloseable {

    private final List<Result> results;

    ResultSet(List<Result> results) {
        this.results = results;
    }

    public List<Result> allResults() {
        return new ArrayList<>(results);
    }

    @Override
    public void close() {
    }
}
