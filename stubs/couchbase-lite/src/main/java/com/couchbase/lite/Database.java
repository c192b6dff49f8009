// Stand-in for Couchbase Lite, which no registry reached here serves: an in-memory database. Each
// instance holds its own documents, in one default collection, and nothing is written to disk.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

public class Database {

    private final String name;
    private final Collection defaultCollection = new Collection();

    public Database(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Collection getDefaultCollection() {
        return defaultCollection;
    }

    /**
     * Runs the work as one transaction: when it throws, every change it made is rolled back.
     */
    public void inBatch(UnitOfWork work) throws CouchbaseLiteException {
        synchronized (defaultCollection) {
            Map<String, Map<String, Object>> before = new LinkedHashMap<>(defaultCollection.documents);
            boolean committed = false;
            try {
                work.run();
                committed = true;
            } finally {
                if (!committed) {
                    defaultCollection.documents.clear();
                    defaultCollection.documents.putAll(before);
                }
            }
        }
    }
}
