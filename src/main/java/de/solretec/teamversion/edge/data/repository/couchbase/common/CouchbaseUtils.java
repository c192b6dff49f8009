package de.solretec.teamversion.edge.data.repository.couchbase.common;

import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Result;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public final class CouchbaseUtils {

    private CouchbaseUtils() {
    }

    /**
     * Both conditions joined with AND; either may be null, and so is the result when both are.
     */
    public static Expression conjunctWheres(Expression wheres, Expression otherWheres) {
        if (wheres == null) {
            return otherWheres;
        }
        return otherWheres == null ? wheres : wheres.and(otherWheres);
    }

    /**
     * The result's columns as a mutable map, with the document's properties, selected under
     * dbName, moved to the top level. A selected column keeps its value over a property of the
     * same name; other sources, such as "metadata", stay nested.
     */
    public static Map<String, Object> resultToMap(Result result, String dbName) {
        Map<String, Object> map = result.toMap();
        if (map.remove(dbName) instanceof Map<?, ?> properties) {
            properties.forEach((key, value) -> map.putIfAbsent((String) key, value));
        }
        return map;
    }

    public static List<Map<String, Object>> resultsToList(List<Result> results, String dbName) {
        return results.stream()
                .map(result -> resultToMap(result, dbName))
                .collect(Collectors.toList());
    }

    public static String getUniqueId(String prefix) {
        return prefix + "::" + UUID.randomUUID();
    }

    /**
     * The document's properties and its id, as a mutable map.
     */
    public static Map<String, Object> documentToMap(Document document) {
        Map<String, Object> map = document.toMap();
        map.put("id", document.getId());
        return map;
    }
}
