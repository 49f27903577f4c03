// Makes log field values safe to send: null becomes "".
package com.welbelor.mocaa;

public class StringSanitizer {

    public static String sanitize(String value) {
        // Non-null values, empty ones included, pass through unchanged.
        return value == null ? "" : value;
    }
}
