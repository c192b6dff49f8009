/*
 * Unchecked wrapper that keeps the failure that caused it, so repository callers need not declare
 * checked exceptions.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.exception;

public class CouchbaseLiteRepositoryException extends RuntimeException {

    public CouchbaseLiteRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
