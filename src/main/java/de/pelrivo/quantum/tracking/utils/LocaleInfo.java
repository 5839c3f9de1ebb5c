/*
 * Wraps a Locale and a TimeZone given at construction and exposes them as strings: the country,
 * the language, the full locale text such as en_US, and the time zone id.
 */
package de.pelrivo.quantum.tracking.utils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device's locale and time zone at the time it was built.
 */
public class LocaleInfo {

    private final Locale locale;
    private final TimeZone timeZone;

    public LocaleInfo(Locale locale, TimeZone timeZone) {
        this.locale = locale;
        this.timeZone = timeZone;
    }

    public String getCountry() {
        return locale.getCountry();
    }

    public String getLanguage() {
        return locale.getLanguage();
    }

    public String getLocale() {
        return locale.toString();
    }

    public String getTimeZone() {
        return timeZone.getID();
    }
}
