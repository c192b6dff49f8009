/*
 * Turns message codes into localized text through the injected MessageSource, trying a given
 * default message as a lookup key first. Both translate paths pass their arguments through
 * stringifyArguments, so a String array argument renders as one comma-separated string.
 */
package de.solretec.teamversion.edge.common;

import java.util.Locale;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class I18nHelper {

  private static final Logger log = LoggerFactory.getLogger(I18nHelper.class);

  protected final MessageSource messageSource;

  /**
   * The default message is looked up as a message key first; the error's own codes are resolved
   * only when no message exists for that key.
   */
  public String translate(final MessageSourceResolvable error, final Locale locale) {
    if (error.getDefaultMessage() != null) {
      try {
        return messageSource.getMessage(
            error.getDefaultMessage(), stringifyArguments(error.getArguments()), locale);
      } catch (final NoSuchMessageException e) {
        // no message for the default message, fall back to the error's codes
      }
    }
    return messageSource.getMessage(error, locale);
  }

  public String translate(final String defaultMessage, final Locale locale) {
    return translate(defaultMessage, new Object[] {}, locale);
  }

  /**
   * Unlike the resolvable overload, a missing key returns the key itself, and a null key returns
   * null without consulting the MessageSource.
   */
  public String translate(final String defaultMessage, final Object[] arguments, final Locale locale) {
    if (defaultMessage != null) {
      try {
        return messageSource.getMessage(
            defaultMessage, stringifyArguments(arguments), locale);
      } catch (final NoSuchMessageException e) {
        return defaultMessage;
      }
    }
    return defaultMessage;
  }

  /**
   * For example, an argument {"a", "b"} becomes "a, b"; other arguments pass through unchanged,
   * and a null array stays null.
   */
  protected Object[] stringifyArguments(final Object[] arguments) {
    if (arguments == null) {
      return null;
    }
    return Stream.of(arguments)
        .map(
            arg -> {
              if (arg instanceof String[] stringArray) {
                return String.join(", ", stringArray);
              }
              return arg;
            })
        .toArray(Object[]::new);
  }
}
