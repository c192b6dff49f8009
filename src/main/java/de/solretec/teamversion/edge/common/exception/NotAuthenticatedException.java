/*
 * Unchecked exception that carries only a message and no cause, so callers need not declare it.
 */
package de.solretec.teamversion.edge.common.exception;

public class NotAuthenticatedException extends RuntimeException {

  public NotAuthenticatedException(final String message) {
    super(message);
  }
}
