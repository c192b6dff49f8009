// Stand-in for Couchbase Lite, which no registry reached here serves: the documents of a database,
// kept in memory as copies of what was saved.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Collection {

    /** Stored bodies by id. A stored body is never changed: a save replaces it with a new copy. */
    final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();

    /** The document with this id, or null when there is none. */
    public synchronized Document getDocument(String id) {
        Map<String, Object> data = documents.get(id);
        return data == null ? null : new Document(id, data);
    }

    public synchronized void save(MutableDocument document) throws CouchbaseLiteException {
        documents.put(document.getId(), Document.copy(document.data));
    }

    public synchronized void delete(Document document) throws CouchbaseLiteException {
        documents.remove(document.getId());
    }

    synchronized List<Document> documents() {
        return documents.entrySet().stream().map(entry -> new Document(entry.getKey(), entry.getValue())).toList();
    }
}
