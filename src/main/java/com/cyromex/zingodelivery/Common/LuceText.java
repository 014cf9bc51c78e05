/*
 * String helpers that reduce backend addresses, names and references to compact display text.
 * street and city both collapse whitespace and drop a trailing country, then apply the trailing
 * postcode-and-city match: street keeps what comes before it and city keeps the city group. person
 * repairs names typed in a single case, and shortCode derives a code of at least three digits from
 * the trailing digits of a reference.
 */
package com.cyromex.zingodelivery.Common;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns raw backend strings (addresses, names, references) into display text,
 * so every surface applies the same transformation.
 */
public final class LuceText {

    private LuceText() {
    }

    /** Trailing postcode, city and optional two-letter province. */
    private static final Pattern CAP_CITY = Pattern.compile(
            ",?\\s*(\\d{5})\\s+([^,\\d][^,]*?)(?:\\s+\\(?([A-Z]{2})\\)?)?\\s*$");

    private static final Pattern COUNTRY = Pattern.compile(
            ",\\s*(Italia|Italy|IT)\\s*$", Pattern.CASE_INSENSITIVE);

    /** "via Montebello, 18" -> "via Montebello 18": a digit that follows a bare comma is the number. */
    private static final Pattern STREET_COMMA_NUMBER = Pattern.compile(
            "^(.*\\D),\\s*(\\d+[A-Za-z]?(?:/[A-Za-z0-9]+)?)$");

    /** Trailing run of digits, for reading the last digits off a reference. */
    private static final Pattern TRAILING_DIGITS = Pattern.compile("(\\d+)\\s*$");

    /** Whitespace collapsed and both ends trimmed; null-safe. */
    private static String clean(String value) {
        // Internal runs of whitespace, including newlines, become one space.
        return value == null ? "" : value.trim().replaceAll("\\s+", " ");
    }

    /** The part of the address a driver needs: street and civic number, nothing else. */
    public static String street(String address) {
        String clean = clean(address);
        if (clean.isEmpty()) {
            return "";
        }

        // Drop the country, then the trailing postcode and city.
        String withoutCountry = COUNTRY.matcher(clean).replaceFirst("").trim();
        // For "Via Roma, 5, 20121 Milano (MI), Italia", ", Italia" goes first, then the match
        // starting at ", 20121" leaves "Via Roma, 5", which the comma rule turns into "Via Roma
        // 5".
        Matcher tail = CAP_CITY.matcher(withoutCountry);
        String head = tail.find()
                ? withoutCountry.substring(0, tail.start()).trim()
                : withoutCountry;
        // An address that is only postcode and city is kept whole instead of becoming empty.
        if (head.isEmpty()) {
            // Nothing before the postcode: keep the address without its country.
            return withoutCountry;
        }

        // Applies only when the head ends in a comma followed by a civic number; "Via Roma 5"
        // passes through unchanged.
        Matcher comma = STREET_COMMA_NUMBER.matcher(head);
        if (comma.matches()) {
            return comma.group(1).trim() + " " + comma.group(2);
        }
        return head;
    }

    /** Just the city, for surfaces where a full address would overflow. */
    public static String city(String address) {
        String withoutCountry = COUNTRY.matcher(clean(address)).replaceFirst("").trim();
        Matcher tail = CAP_CITY.matcher(withoutCountry);
        // The lazy city group stops before an optional province, so "20121 Milano (MI)" gives
        // "Milano"; without a postcode the result is empty.
        return tail.find() ? tail.group(2).trim() : "";
    }

    /**
     * Capitalises each word of a name typed all upper- or all lower-case.
     * A name typed with real casing is left alone: "McDonald" and "L'Altro"
     * must not be "corrected".
     */
    public static String person(String raw) {
        String clean = clean(raw);
        if (clean.isEmpty()) {
            return "";
        }

        // Only single-case input is repaired; mixed case is shown as typed.
        boolean allUpper = clean.equals(clean.toUpperCase(Locale.ITALIAN));
        boolean allLower = clean.equals(clean.toLowerCase(Locale.ITALIAN));
        if (!allUpper && !allLower) {
            return clean;
        }

        StringBuilder out = new StringBuilder(clean.length());
        boolean startOfWord = true;
        for (char c : clean.toLowerCase(Locale.ITALIAN).toCharArray()) {
            out.append(startOfWord ? Character.toUpperCase(c) : c);
            // Spaces, hyphens and apostrophes start a new word, so L'Altro gets
            // its second letter raised as well.
            startOfWord = c == ' ' || c == '\'' || c == '-' || c == '’';
        }
        return out.toString();
    }

    /**
     * "20260515-123" -> "123", "#7" -> "007".
     *
     * <p>Trailing digits of a reference with leading zeros trimmed, padded to at
     * least three digits; without digits the reference is shown without its "#".
     */
    public static String shortCode(String reference) {
        String clean = clean(reference);
        Matcher trailing = TRAILING_DIGITS.matcher(clean);
        if (!trailing.find()) {
            // Without trailing digits only a leading # is removed.
            return clean.startsWith("#") ? clean.substring(1) : clean;
        }

        // Leading zeros are removed only while three digits still follow, so "0042" becomes "042"
        // and "00123" becomes "123".
        String digits = trailing.group(1).replaceFirst("^0+(?=\\d{3})", "");
        // Short codes are three characters at minimum.
        while (digits.length() < 3) {
            digits = "0" + digits;
        }
        return digits.length() > 3 && digits.startsWith("0")
                ? digits.substring(digits.length() - 3)
                : digits;
    }
}
