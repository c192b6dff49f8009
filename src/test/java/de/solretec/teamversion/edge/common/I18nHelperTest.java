/*
 * Checks message lookup in German for a key with array arguments, an unknown key, a null key, and
 * a FieldError whose codes are tried before its default message.
 */
package de.solretec.teamversion.edge.common;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.validation.FieldError;

@SpringBootTest
class I18nHelperTest {

  @Autowired private I18nHelper i18n;

  @Test
  void translatesAKeyWithArgumentsAndReturnsAnUnknownKeyAsItIs() {
    // The single argument is a String array, which the German message renders as a comma-joined
    // list.
    assertThat(i18n.translate("NotNull", new Object[] {new String[] {"a", "b"}}, Locale.GERMAN))
        .isEqualTo("a, b darf nicht leer sein.");
    assertThat(i18n.translate("no.such.key", Locale.GERMAN)).isEqualTo("no.such.key");
    assertThat(i18n.translate((String) null, Locale.GERMAN)).isNull();
  }

  @Test
  void fallsBackToTheErrorsCodesThenItsDefaultMessage() {
    // The code NotNull has a German text, so the FieldError's argument fills it in.
    assertThat(i18n.translate(fieldError("NotNull"), Locale.GERMAN))
        .isEqualTo("customerId darf nicht leer sein.");
    // A code with no German text falls back to the FieldError's own English default message.
    assertThat(i18n.translate(fieldError("NoSuchCode"), Locale.GERMAN)).isEqualTo("must not be null");
  }

  private static FieldError fieldError(String code) {
    return new FieldError("body", "customerId", null, false, new String[] {code},
        new Object[] {"customerId"}, "must not be null");
  }
}
