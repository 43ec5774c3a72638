/*
 * One regular-expression match; "+5", "5." and "1e3" fail, and null gives false.
 */
package com.garrevan.base.util;

public class TextUtil {

    /**
     * True for an optional minus, digits and optional decimals ("26", "-5", "25.7").
     */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }
}
