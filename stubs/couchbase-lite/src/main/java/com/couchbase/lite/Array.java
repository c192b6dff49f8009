// Stand-in for Couchbase Lite, which no registry reached here serves: an array value.
package com.couchbase.lite;

import java.util.List;

public class Array {

    private final List<Object> items;

    public Array(List<Object> items) {
        this.items = Document.copy(items);
    }

    public List<Object> toList() {
        return Document.copy(items);
    }
}
