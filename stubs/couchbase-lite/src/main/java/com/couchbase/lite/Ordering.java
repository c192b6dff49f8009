// Stand-in for Couchbase Lite, which no registry reached here serves: one ORDER BY term.
package com.couchbase.lite;

import java.text.Collator;
import java.util.Map;

public class Ordering {

    private final Expression expression;
    private final boolean descending;
    private final Collator collator;

    private Ordering(Expression expression, boolean descending) {
        this.expression = expression;
        this.descending = descending;
        this.collator = expression.collator();
    }

    public static SortOrder expression(Expression expression) {
        return new SortOrder(expression);
    }

    int compare(Map<String, Document> left, Map<String, Document> right) {
        int order = Expression.compare(expression.evaluate(left), expression.evaluate(right), collator);
        return descending ? -order : order;
    }

    /** An ascending ordering until ascending() or descending() says otherwise. */
    public static class SortOrder extends Ordering {

        private SortOrder(Expression expression) {
            super(expression, false);
        }

        public Ordering ascending() {
            return new Ordering(super.expression, false);
        }

        public Ordering descending() {
            return new Ordering(super.expression, true);
        }
    }
}
