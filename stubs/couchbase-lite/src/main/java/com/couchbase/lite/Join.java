// Stand-in for Couchbase Lite, which no registry reached here serves: an inner or left join.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Join {

    private final DataSource source;
    private final boolean left;
    private final Expression on;

    private Join(DataSource source, boolean left, Expression on) {
        this.source = source;
        this.left = left;
        this.on = on;
    }

    public static Join join(DataSource source) {
        return new Join(source, false, null);
    }

    public static Join leftJoin(DataSource source) {
        return new Join(source, true, null);
    }

    public Join on(Expression on) {
        return new Join(source, left, on);
    }

    /**
     * Each row combined with every document of the source for which ON is true; a left join keeps
     * a row that matches none without the source's alias.
     */
    List<Map<String, Document>> apply(List<Map<String, Document>> rows) {
        List<Map<String, Document>> joined = new ArrayList<>();
        List<Document> documents = source.database.getDefaultCollection().documents();
        for (Map<String, Document> row : rows) {
            int before = joined.size();
            for (Document document : documents) {
                Map<String, Document> candidate = new LinkedHashMap<>(row);
                candidate.put(source.alias, document);
                if (Boolean.TRUE.equals(on.evaluate(candidate))) {
                    joined.add(candidate);
                }
            }
            if (left && joined.size() == before) {
                joined.add(row);
            }
        }
        return joined;
    }
}
