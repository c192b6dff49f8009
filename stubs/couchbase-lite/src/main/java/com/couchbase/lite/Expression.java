// Stand-in for Couchbase Lite, which no registry reached here serves: a query expression, evaluated
// in memory against one row of a query. A row maps each data source's alias to its document, the
// main data source first; an alias that a left join did not match is absent.
package com.couchbase.lite;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public abstract class Expression {

    /** The value of a property that the row does not have, which is not the same as null. */
    static final Object MISSING = new Object();

    abstract Object evaluate(Map<String, Document> row);

    /** How deeply operators and functions nest in this expression. */
    int depth() {
        return 0;
    }

    /** The key of this expression's column in a result, or null for a numbered one ("$1"). */
    String columnName() {
        return null;
    }

    /** The collator that orders this expression's strings, or null for plain string order. */
    Collator collator() {
        return null;
    }

    public static PropertyExpression property(String property) {
        return new PropertyExpression(property, null);
    }

    public static Expression string(String value) {
        return constant(value);
    }

    public static Expression intValue(int value) {
        return constant(value);
    }

    public static Expression longValue(long value) {
        return constant(value);
    }

    public Expression equalTo(Expression expression) {
        return comparison(expression, (left, right) -> compare(left, right, null) == 0);
    }

    public Expression like(Expression pattern) {
        return comparison(pattern, (value, like) -> value instanceof String text && like instanceof String glob
                && Pattern.compile(likeToRegex(glob), Pattern.DOTALL).matcher(text).matches());
    }

    public Expression and(Expression expression) {
        return operator(values -> Boolean.TRUE.equals(values[0]) && Boolean.TRUE.equals(values[1]), this, expression);
    }

    public Expression or(Expression expression) {
        return operator(values -> Boolean.TRUE.equals(values[0]) || Boolean.TRUE.equals(values[1]), this, expression);
    }

    public Expression isNotValued() {
        return operator(values -> values[0] == MISSING || values[0] == null, this);
    }

    public Expression in(Expression... expressions) {
        Expression[] operands = Stream.concat(Stream.of(this), Arrays.stream(expressions)).toArray(Expression[]::new);
        return operator(values -> values[0] == MISSING || values[0] == null
                ? values[0]
                : Arrays.stream(values, 1, values.length)
                        .anyMatch(value -> value != MISSING && value != null && compare(values[0], value, null) == 0),
                operands);
    }

    public Expression collate(Collation collation) {
        Expression collated = this;
        return new Expression() {
            @Override
            Object evaluate(Map<String, Document> row) {
                return collated.evaluate(row);
            }

            @Override
            int depth() {
                return collated.depth() + 1;
            }

            @Override
            Collator collator() {
                return collation.collator();
            }
        };
    }

    private static Expression constant(Object value) {
        return new Expression() {
            @Override
            Object evaluate(Map<String, Document> row) {
                return value;
            }
        };
    }

    /** A comparison is MISSING when either side is missing, else null when either side is null. */
    private Expression comparison(Expression other, BiPredicate<Object, Object> test) {
        return operator(values -> values[0] == MISSING || values[1] == MISSING ? MISSING
                : values[0] == null || values[1] == null ? null
                : test.test(values[0], values[1]), this, other);
    }

    /** An operator or function: one level deeper than its deepest operand. */
    static Expression operator(java.util.function.Function<Object[], Object> function, Expression... operands) {
        return new Expression() {
            @Override
            Object evaluate(Map<String, Document> row) {
                return function.apply(Arrays.stream(operands).map(operand -> operand.evaluate(row)).toArray());
            }

            @Override
            int depth() {
                return Arrays.stream(operands).mapToInt(Expression::depth).max().orElse(0) + 1;
            }
        };
    }

    static Document mainDocument(Map<String, Document> row) {
        return row.isEmpty() ? null : row.values().iterator().next();
    }

    private static String likeToRegex(String like) {
        StringBuilder regex = new StringBuilder();
        for (char character : like.toCharArray()) {
            regex.append(character == '%' ? ".*" : character == '_' ? "." : Pattern.quote(String.valueOf(character)));
        }
        return regex.toString();
    }

    /**
     * Orders values by type first, MISSING, null, false, true, numbers, strings, arrays, maps, then
     * by value. Numbers compare by value whatever their Java type.
     */
    static int compare(Object left, Object right, Collator collator) {
        int byType = Integer.compare(typeRank(left), typeRank(right));
        if (byType != 0 || left == MISSING || left == null) {
            return byType;
        }
        if (left instanceof Boolean flag) {
            return Boolean.compare(flag, (Boolean) right);
        }
        if (left instanceof Number number) {
            return new BigDecimal(number.toString()).compareTo(new BigDecimal(right.toString()));
        }
        if (left instanceof Map<?, ?> map) {
            return compare(entries(map), entries((Map<?, ?>) right), collator);
        }
        if (left instanceof List<?> list) {
            List<?> other = (List<?>) right;
            for (int i = 0; i < Math.min(list.size(), other.size()); i++) {
                int byItem = compare(list.get(i), other.get(i), collator);
                if (byItem != 0) {
                    return byItem;
                }
            }
            return Integer.compare(list.size(), other.size());
        }
        String text = String.valueOf(left);
        return collator != null ? collator.compare(text, String.valueOf(right)) : text.compareTo(String.valueOf(right));
    }

    private static int typeRank(Object value) {
        if (value == MISSING) {
            return 0;
        }
        if (value == null) {
            return 1;
        }
        if (value instanceof Boolean) {
            return 2;
        }
        if (value instanceof Number) {
            return 3;
        }
        if (value instanceof List) {
            return 5;
        }
        return value instanceof Map ? 6 : 4;
    }

    private static List<Object> entries(Map<?, ?> map) {
        List<Object> entries = new ArrayList<>();
        new TreeMap<>(map).forEach((key, value) -> entries.add(Arrays.asList(key, value)));
        return entries;
    }
}
