// Stand-in for Couchbase Lite, which no registry reached here serves: query functions.
package com.couchbase.lite;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Function {

    private Function() {
    }

    public static Expression lower(Expression expression) {
        return Expression.operator(values -> values[0] instanceof String text ? text.toLowerCase(Locale.ROOT)
                : values[0] == Expression.MISSING ? Expression.MISSING : null, expression);
    }

    public static Expression count(Expression expression) {
        return new Count(expression);
    }

    /** COUNT: the number of rows in which the expression has a value; it makes a query aggregate. */
    static final class Count extends Expression {

        private final Expression expression;

        Count(Expression expression) {
            this.expression = expression;
        }

        long count(List<Map<String, Document>> rows) {
            return rows.stream().map(expression::evaluate).filter(value -> value != MISSING && value != null).count();
        }

        @Override
        Object evaluate(Map<String, Document> row) {
            return count(List.of(row));
        }

        @Override
        int depth() {
            return expression.depth() + 1;
        }
    }
}
