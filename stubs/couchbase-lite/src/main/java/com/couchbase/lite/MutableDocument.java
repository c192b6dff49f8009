// Stand-in for Couchbase Lite, which no registry reached here serves: a document being edited.
package com.couchbase.lite;

import java.util.Map;

public class MutableDocument extends Document {

    public MutableDocument(String id) {
        this(id, Map.of());
    }

    public MutableDocument(String id, Map<String, Object> data) {
        super(id, copy(data));
    }

    public MutableDocument setValue(String key, Object value) {
        data.put(key, copy(value));
        return this;
    }

    public MutableDocument remove(String key) {
        data.remove(key);
        return this;
    }
}
