/*
 * Unchecked exception that carries only a message; like its authentication sibling, it keeps no
 * cause.
 */
package de.solretec.teamversion.edge.common.exception;

public class NotAuthorizedException extends RuntimeException {

  public NotAuthorizedException(final String message) {
    super(message);
  }
}
