/*
 * Static text policies turn raw mission fields into Italian display strings. Every method passes
 * its input through value first, so null and whitespace-only strings fall back the same way
 * everywhere. reference, initials and scheduled build directly on value, and formattedSchedule
 * normalizes the date before handing off to scheduled. Status codes are compared as strings, so an
 * unknown or null code gets a generic label instead of an error.
 */
package com.cyromex.zingodelivery.Common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Pure display policies for mission objects.
 *
 * <p>Optional server data is normalized here, with Italian fallbacks for missing values.
 */
public final class LuceMissionPresentation {
    private LuceMissionPresentation() {
    }

    /**
     * Trims the raw value and returns the fallback for null or blank input; value("  12 ", "x")
     * gives "12", value("   ", "x") gives "x".
     */
    public static String value(String rawValue, String fallback) {
        if (rawValue == null) return fallback;
        String value = rawValue.trim();
        return value.isEmpty() ? fallback : value;
    }

    /**
     * A missing number gets a readable placeholder; otherwise one leading # is ensured, so "#12"
     * and "12" both yield "#12".
     */
    public static String reference(String number) {
        String value = value(number, "");
        if (value.isEmpty()) return "Riferimento non disponibile";
        return value.startsWith("#") ? value : "#" + value;
    }

    /** Italian operational labels for the numeric mission status codes. */
    public static String status(String statusValue) {
        if ("2".equals(statusValue)) return "Da accettare";
        if ("3".equals(statusValue)) return "Verso il ritiro";
        if ("4".equals(statusValue)) return "Al ritiro";
        if ("5".equals(statusValue)) return "In consegna";
        if ("6".equals(statusValue)) return "Da chiudere";
        if ("7".equals(statusValue)) return "Completata";
        if ("10".equals(statusValue)) return "Annullata";
        return "Stato da verificare";
    }

    /**
     * Initials of the first and last word of a name, upper-cased; "AV" when the name is empty.
     */
    public static String initials(String fullName) {
        String value = value(fullName, "");
        if (value.isEmpty()) return "AV";
        // value already trimmed, so parts[0] is non-empty; "mario de rossi" yields "m" and "r",
        // upper-cased to "MR", while a single word yields one letter.
        String[] parts = value.split("\\s+");
        String first = parts[0].substring(0, 1);
        String second = parts.length > 1
                ? parts[parts.length - 1].substring(0, 1) : "";
        return (first + second).toUpperCase(Locale.ITALIAN);
    }

    public static String scheduled(String date, String window) {
        String safeDate = value(date, "");
        String safeWindow = value(window, "");
        if (!safeDate.isEmpty() && !safeWindow.isEmpty()) {
            return safeDate + " · " + safeWindow;
        }
        // With only one part present that part is returned; with neither, the nested value falls
        // through to the placeholder, e.g. (null, "10-12") gives "10-12".
        return value(safeDate, value(safeWindow, "Fascia non disponibile"));
    }

    /** The legacy API's empty-history response: an absence of orders, not an error. */
    public static boolean isLegacyEmptyHistory(String successFlag, String message) {
        return "false".equalsIgnoreCase(successFlag) && "No Orders Received".equals(message);
    }

    /** Like {@link #scheduled}, but first reformats a parsable API date as "EEE d MMM". */
    public static String formattedSchedule(String date, String window) {
        String safeDate = value(date, "");
        String safeWindow = value(window, "");
        // Strict parsing must consume the whole string, so the date-only pattern cannot accept
        // just the prefix of a timestamp; a date no pattern fits is shown as received.
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            // An empty date skips parsing, leaving scheduled to pick the window or the
            // placeholder.
            if (safeDate.isEmpty()) break;
            SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.ITALY);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = parser.parse(safeDate, position);
            if (parsed != null && position.getIndex() == safeDate.length()) {
                // Output uses Italian abbreviations for weekday and month.
                safeDate = new SimpleDateFormat("EEE d MMM", Locale.ITALY).format(parsed);
                break;
            }
        }
        return scheduled(safeDate, safeWindow);
    }
}
