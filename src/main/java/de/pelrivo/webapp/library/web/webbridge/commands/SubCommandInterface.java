package de.pelrivo.webapp.library.web.webbridge.commands;

/**
 * Conversions of values read from JSON documents.
 */
public interface SubCommandInterface {

    static String convertToString(Object value) {
        if (value == null || value instanceof String)
            return (String) value;
        return String.valueOf(value);
    }

    /**
     * Numbers (JSON gives Double, e.g. 5.0) are truncated; other values are parsed as integer text.
     */
    static int convertToInteger(Object value) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        return Integer.parseInt(convertToString(value));
    }
}
