package de.solretec.teamversion.edge.common;

import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class LocaleHelper {

  /** The requested locale, or German, the language of the service's own texts, when none is. */
  public Locale getLocale(final Locale requested) {
    return requested != null ? requested : Locale.GERMAN;
  }
}
