// Stand-in for Couchbase Lite, which no registry reached here serves: a query, built step by step
// and run in memory over the documents of its data sources.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the query in memory, and each builder step sets a field on this same object and returns it,
 * unlike Couchbase Lite, where each step returns a new builder object. Only the WHERE expression's
 * nesting is checked against the depth limit, while Couchbase Lite's parser rejects any part of
 * the query's JSON that nests too deep.
 */
public class Query {

    /** Couchbase Lite refuses a query whose JSON nests deeper than this. */
    private static final int MAX_DEPTH = 32;

    private final SelectResult[] selects;
    private DataSource from;
    private Join[] joins = {};
    private Expression where;
    private Ordering[] orderings = {};
    private Expression limit;
    private Expression offset;

    Query(SelectResult[] selects) {
        this.selects = selects;
    }

    public Query from(DataSource from) {
        this.from = from;
        return this;
    }

    public Query join(Join... joins) {
        this.joins = joins;
        return this;
    }

    public Query where(Expression where) {
        this.where = where;
        return this;
    }

    public Query orderBy(Ordering... orderings) {
        this.orderings = orderings;
        return this;
    }

    public Query limit(Expression limit) {
        return limit(limit, null);
    }

    public Query limit(Expression limit, Expression offset) {
        this.limit = limit;
        this.offset = offset;
        return this;
    }

    public ResultSet execute() throws CouchbaseLiteException {
        if (where != null && where.depth() > MAX_DEPTH) {
            throw new CouchbaseLiteException("JSON parse error: JSON error: LEVELS_EXCEEDED");
        }
        List<Map<String, Document>> rows = new ArrayList<>();
        for (Document document : from.database.getDefaultCollection().documents()) {
            Map<String, Document> row = new LinkedHashMap<>();
            row.put(from.alias, document);
            rows.add(row);
        }
        for (Join join : joins) {
            rows = join.apply(rows);
        }
        if (where != null) {
            rows.removeIf(row -> !Boolean.TRUE.equals(where.evaluate(row)));
        }
        List<Map<String, Document>> matched = rows;
        if (Arrays.stream(selects).anyMatch(SelectResult::isAggregate)) {
            // an aggregate query answers one row for all the rows that matched
            return new ResultSet(List.of(project(matched.isEmpty() ? Map.of() : matched.get(0), matched)));
        }
        Comparator<Map<String, Document>> order = (left, right) -> 0;
        for (Ordering ordering : orderings) {
            order = order.thenComparing(ordering::compare);
        }
        rows.sort(order);
        return new ResultSet(rows.stream()
                .skip(offset == null ? 0 : number(offset))
                .limit(limit == null ? Long.MAX_VALUE : number(limit))
                .map(row -> project(row, List.of(row)))
                .toList());
    }

    private static long number(Expression expression) {
        return ((Number) expression.evaluate(Map.of())).longValue();
    }

    private Result project(Map<String, Document> row, List<Map<String, Document>> rows) {
        Map<String, Object> columns = new LinkedHashMap<>();
        for (int i = 0; i < selects.length; i++) {
            Object value = selects[i].value(row, rows, from.alias);
            if (value != Expression.MISSING) {
                columns.put(selects[i].key(i + 1, from.alias), value);
            }
        }
        return new Result(columns);
    }
}
