/*
 * Shares one ObjectMapper, created when the class loads, so every caller gets the same instance
 * and the same settings.
 */
package de.solretec.teamversion.edge.common;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class Utils {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private Utils() {
  }

  public static ObjectMapper getObjectMapper() {
    return OBJECT_MAPPER;
  }
}
