package de.solretec.teamversion.edge.common.exception;

/**
 * The backend cannot be reached. Unchecked, so that RestTemplate hands it to callers as it is
 * instead of wrapping it as it does IOExceptions.
 */
public class HttpConnectivityException extends RuntimeException {

  public HttpConnectivityException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
