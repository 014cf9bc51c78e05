/*
 * Formats an amount in Italian style, with '.' grouping and ',' decimals; null input becomes zero.
 */
package com.cyromex.zingodelivery.Common;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/** Formats an amount with two decimals followed by the given currency symbol. */
public final class CurrencyFormatter {
    private CurrencyFormatter() {}

    public static String format(String symbol, Object amount) {
        String sign = symbol == null ? "" : symbol.trim();
        String raw = amount == null ? "0" : String.valueOf(amount).trim();
        try {
            // A comma is turned into a dot before parsing. Example: "1234,5" with "€" gives
            // "1.234,50 €". But "1.234,5" becomes "1.234.5", which does not parse and is returned
            // as typed.
            BigDecimal value = new BigDecimal(raw.replace(',', '.'));
            NumberFormat format = NumberFormat.getNumberInstance(Locale.ITALY);
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            return (format.format(value) + " " + sign).trim();
        } catch (NumberFormatException error) {
            // Text that is not a number is returned as given with the symbol appended, and trim
            // drops the trailing space when the symbol is empty.
            return (raw + " " + sign).trim();
        }
    }
}
