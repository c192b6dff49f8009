/*
 * Turns stored date-time strings into Instants by reading them as Berlin wall-clock time, so the
 * offset in force on that date, summer or winter, applies.
 */
package de.solretec.teamversion.edge.common.converter;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.springframework.core.convert.converter.Converter;

/** Reads the "yyyy-MM-dd HH:mm:ss" Berlin local time that the repository writes. */
public class CouchbaseDateTimeStringToInstantConverter implements Converter<String, Instant> {

  private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
      .withZone(ZoneId.of("Europe/Berlin"));

  @Override
  public Instant convert(final String source) {
    // A null string gives null, and a string in any other layout throws DateTimeParseException.
    return source == null ? null : FORMATTER.parse(source, Instant::from);
  }
}
