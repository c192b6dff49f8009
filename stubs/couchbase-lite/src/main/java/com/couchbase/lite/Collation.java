// Stand-in for Couchbase Lite, which no registry reached here serves: string collation.
package com.couchbase.lite;

import java.text.Collator;
import java.util.Locale;

/**
 * Builds a JDK Collator in which ignoring accents also ignores case, unlike Couchbase Lite, which
 * keeps those two options independent.
 */
public abstract class Collation {

    public static Unicode unicode() {
        return new Unicode();
    }

    abstract Collator collator();

    public static final class Unicode extends Collation {

        private String locale;
        private boolean ignoreCase;
        private boolean ignoreAccents;

        public Unicode setLocale(String locale) {
            this.locale = locale;
            return this;
        }

        public Unicode setIgnoreCase(boolean ignoreCase) {
            this.ignoreCase = ignoreCase;
            return this;
        }

        public Unicode setIgnoreAccents(boolean ignoreAccents) {
            this.ignoreAccents = ignoreAccents;
            return this;
        }

        @Override
        Collator collator() {
            Collator collator = Collator.getInstance(locale == null ? Locale.ROOT : Locale.forLanguageTag(locale));
            collator.setStrength(ignoreAccents ? Collator.PRIMARY : ignoreCase ? Collator.SECONDARY : Collator.TERTIARY);
            return collator;
        }
    }
}
