// Stand-in for Couchbase Lite, which no registry reached here serves: a property of a document,
// found by a dotted path through nested maps.
package com.couchbase.lite;

import java.util.Map;

public final class PropertyExpression extends Expression {

    private final String path;
    private final String[] keys;
    private final String alias;

    PropertyExpression(String path, String alias) {
        this.path = path;
        this.keys = path.split("\\.");
        this.alias = alias;
    }

    public PropertyExpression from(String alias) {
        return new PropertyExpression(path, alias);
    }

    /**
     * Reads the source named by from(alias); without one, the source whose alias is the path's
     * first component, else the main source.
     */
    @Override
    Object evaluate(Map<String, Document> row) {
        int first = 0;
        Document source;
        if (alias != null) {
            source = row.get(alias);
        } else if (keys.length > 1 && row.containsKey(keys[0])) {
            source = row.get(keys[0]);
            first = 1;
        } else {
            source = mainDocument(row);
        }
        if (source == null) {
            return MISSING;
        }
        Object value = source.data;
        for (int i = first; i < keys.length; i++) {
            if (!(value instanceof Map<?, ?> map) || !map.containsKey(keys[i])) {
                return MISSING;
            }
            value = map.get(keys[i]);
        }
        return value;
    }

    @Override
    String columnName() {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
