/*
 * Splits free-text courier notes into labelled lines. parse scans a note for "Key:" markers with
 * FIELD, records each match span and key span, then cuts the text between consecutive markers into
 * values and maps known keys to canonical labels. render parses pickup, drop and order notes in
 * that order, each with its own default label, and joins the lines, dropping case-insensitive
 * duplicates so a note repeated across the three sources shows once.
 */
package com.cyromex.zingodelivery.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Presents {@code Label: value} annotations as separate lines instead of one raw blob. */
public final class LuceNotes {
    /** A keyed annotation starts at the beginning, on a new line, or after a comma or semicolon. */
    private static final Pattern FIELD = Pattern.compile(
            "(?:^|[\\n,;]\\s*)([\\p{L}][\\p{L} ]{0,24}?)\\s*:\\s*");

    private LuceNotes() {}

    private static String capital(String text) {
        String clean = text.trim();
        return clean.isEmpty() ? clean
                : clean.substring(0, 1).toUpperCase(Locale.ITALIAN) + clean.substring(1);
    }

    /**
     * Synonyms are folded: note, nota and notes become Note; any key starting with tel, or
     * cellulare or phone, becomes Telefono; other keys are lower-cased then capitalised, so
     * "CITOFONO" shows as "Citofono".
     */
    private static String label(String key) {
        String value = key.trim().toLowerCase(Locale.ITALIAN);
        if (value.equals("note") || value.equals("nota") || value.equals("notes")) return "Note";
        if (value.startsWith("tel") || value.equals("cellulare") || value.equals("phone")) return "Telefono";
        return capital(value);
    }

    /** Parses one note block into ordered entries; text before the first key gets the default label. */
    public static List<Line> parse(String raw, String defaultLabel) {
        List<Line> out = new ArrayList<>();
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) return out;
        Matcher matcher = FIELD.matcher(text);
        List<int[]> fields = new ArrayList<>();
        // Each entry keeps the full match span, which includes the preceding separator, and the
        // key group span; a value runs from a match end to the next match start.
        while (matcher.find()) fields.add(new int[]{matcher.start(), matcher.end(),
                matcher.start(1), matcher.end(1)});

        // Text before the first key, or the whole note when there is none, goes under the default
        // label; for a pickup note "Suonare, Tel: 123" the match starts at the comma, giving
        // "Ritiro: Suonare" and then "Telefono: 123".
        if (fields.isEmpty() || fields.get(0)[0] > 0) {
            int end = fields.isEmpty() ? text.length() : fields.get(0)[0];
            // Trailing commas, semicolons and spaces are stripped so a value never ends on a
            // dangling separator.
            String first = text.substring(0, end).replaceAll("[,;\\s]+$", "").trim();
            if (!first.isEmpty()) out.add(new Line(defaultLabel, capital(first)));
        }
        for (int index = 0; index < fields.size(); index++) {
            int[] field = fields.get(index);
            int end = index + 1 < fields.size() ? fields.get(index + 1)[0] : text.length();
            String value = text.substring(field[1], end).replaceAll("[,;\\s]+$", "").trim();
            // A key with no text after it is skipped rather than shown as a bare label.
            if (!value.isEmpty()) out.add(new Line(label(text.substring(field[2], field[3])), capital(value)));
        }
        return out;
    }

    /** Renders pickup, drop and order notes as one multi-line body without duplicate lines. */
    public static String render(String pickup, String drop, String orderNote) {
        List<String> ordered = new ArrayList<>();
        for (Line line : parse(pickup, "Ritiro")) add(ordered, line);
        for (Line line : parse(drop, "Consegna")) add(ordered, line);
        for (Line line : parse(orderNote, "Note")) add(ordered, line);
        return String.join("\n", ordered);
    }

    private static void add(List<String> out, Line line) {
        String candidate = line.toString();
        for (String existing : out) {
            // The whole "Label: value" text is compared ignoring case, so the same value under two
            // different labels is kept twice.
            if (existing.equalsIgnoreCase(candidate)) return;
        }
        out.add(candidate);
    }

    /**
     * Label and value pair; toString gives the exact text that render deduplicates and joins.
     */
    public static final class Line {
        public final String label;
        public final String value;

        Line(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return label + ": " + value;
        }
    }
}
