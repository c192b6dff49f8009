// Stand-in for Couchbase Lite, which no registry reached here serves: a read-only document.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Document {

    final String id;
    final Map<String, Object> data;

    Document(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    /** The value of the property when it is a string, else null. */
    public String getString(String key) {
        return data.get(key) instanceof String value ? value : null;
    }

    /** The properties as a new mutable map. */
    public Map<String, Object> toMap() {
        return copy(data);
    }

    public MutableDocument toMutable() {
        return new MutableDocument(id, data);
    }

    /** A deep copy of maps and lists, so that no caller shares a stored value. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, item) -> result.put((String) key, copy(item)));
            return (T) result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(item -> result.add(copy(item)));
            return (T) result;
        }
        return value;
    }
}
