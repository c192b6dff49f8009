// Stand-in for Couchbase Lite, which no registry reached here serves: the work of one batch.
package com.couchbase.lite;

@FunctionalInterface
public interface UnitOfWork {

    void run() throws CouchbaseLiteException;
}
