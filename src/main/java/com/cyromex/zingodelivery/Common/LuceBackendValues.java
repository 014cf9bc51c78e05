/*
 * Reads the amounts the backend sends as numbers or as text. decimal turns a value into a
 * BigDecimal, or null when it is missing or not a number (a comma counts as the decimal point);
 * zero says whether a value reads as exactly zero; amount formats a value with the currency in
 * Italian style and shows a dash when the value cannot be read.
 */
package com.cyromex.zingodelivery.Common;

import java.math.BigDecimal;

public final class LuceBackendValues {
    private LuceBackendValues() { }

    public static BigDecimal decimal(Object value) {
        if (value == null) return null;
        if (value instanceof BigDecimal) return (BigDecimal) value;
        String text = String.valueOf(value).trim().replace(',', '.');
        if (text.isEmpty()) return null;
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    public static boolean zero(Object value) {
        BigDecimal number = decimal(value);
        return number != null && number.signum() == 0;
    }

    public static String amount(String currency, Object value) {
        BigDecimal number = decimal(value);
        if (number == null) return "—";
        return CurrencyFormatter.format(currency, number.toPlainString());
    }
}
