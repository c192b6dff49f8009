// Stand-in for Couchbase Lite, which no registry reached here serves: a dictionary value.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Dictionary {

    private final Map<String, Object> properties;

    public Dictionary(Map<String, Object> properties) {
        this.properties = Document.copy(properties);
    }

    public List<String> getKeys() {
        return new ArrayList<>(properties.keySet());
    }

    public String getString(String key) {
        return properties.get(key) instanceof String value ? value : null;
    }

    public Map<String, Object> toMap() {
        return Document.copy(properties);
    }
}
