// Stand-in for Couchbase Lite, which no registry reached here serves: a document's id.
package com.couchbase.lite;

import java.util.Map;

public final class MetaExpression extends Expression {

    private final String alias;

    MetaExpression(String alias) {
        this.alias = alias;
    }

    public MetaExpression from(String alias) {
        return new MetaExpression(alias);
    }

    @Override
    Object evaluate(Map<String, Document> row) {
        Document source = alias != null ? row.get(alias) : mainDocument(row);
        return source == null ? MISSING : source.getId();
    }

    @Override
    String columnName() {
        return "id";
    }
}
