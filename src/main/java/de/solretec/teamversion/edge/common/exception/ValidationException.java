package de.solretec.teamversion.edge.common.exception;

import java.util.List;
import java.util.Map;

import lombok.Getter;

/** Invalid data: the messages of each field, by field name. */
@Getter
public class ValidationException extends RuntimeException {

  private final Map<String, List<String>> errors;

  public ValidationException(final Map<String, List<String>> errors) {
    super(String.valueOf(errors));
    this.errors = errors;
  }
}
