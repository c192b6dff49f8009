// Stand-in for Couchbase Lite, which no registry reached here serves: one column of a query.
package com.couchbase.lite;

import java.util.List;
import java.util.Map;

public class SelectResult {

    /** The column's expression, or null for all the properties of a source. */
    private final Expression expression;
    private final String alias;

    private SelectResult(Expression expression, String alias) {
        this.expression = expression;
        this.alias = alias;
    }

    public static SelectResult expression(Expression expression) {
        return new SelectResult(expression, null);
    }

    public static SelectResult all() {
        return new SelectResult(null, null);
    }

    public SelectResult from(String alias) {
        return new SelectResult(null, alias);
    }

    boolean isAggregate() {
        return expression instanceof Function.Count;
    }

    /** A property is keyed by its last path component, all() by its source's alias. */
    String key(int position, String mainAlias) {
        if (expression == null) {
            return alias != null ? alias : mainAlias;
        }
        String name = expression.columnName();
        return name != null ? name : "$" + position;
    }

    Object value(Map<String, Document> row, List<Map<String, Document>> rows, String mainAlias) {
        if (expression instanceof Function.Count count) {
            return count.count(rows);
        }
        if (expression != null) {
            return expression.evaluate(row);
        }
        Document source = row.get(alias != null ? alias : mainAlias);
        return source == null ? Expression.MISSING : source.data;
    }
}
