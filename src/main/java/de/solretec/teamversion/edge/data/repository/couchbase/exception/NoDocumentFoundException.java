/*
 * Unchecked exception that carries only a message, with no cause attached.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.exception;

public class NoDocumentFoundException extends RuntimeException {

    public NoDocumentFoundException(String message) {
        super(message);
    }
}
