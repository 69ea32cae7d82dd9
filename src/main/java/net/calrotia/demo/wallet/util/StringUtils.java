package net.calrotia.demo.wallet.util;

import java.util.Locale;

public class StringUtils {

    /**
     * The unit followed by the price in the given format: "$", "%.2f" and 19.75 give "$19.75".
     */
    public static String getCurrencyString(String unit, String format, Double price) {
        return unit + String.format(Locale.US, format, price);
    }
}
