// Stand-in for Couchbase Lite, which no registry reached here serves: the error of a database call.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {

    public CouchbaseLiteException(String message) {
        super(message);
    }
}
