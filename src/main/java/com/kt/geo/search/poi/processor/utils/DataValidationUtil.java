package com.kt.geo.search.poi.processor.utils;

/**
 * Cleans the tokens of one split AMPOI data row: each token loses the whitespace and control
 * characters around it (e.g. the trailing '\r' of a CRLF line). The row keeps its length and
 * column positions.
 */
public class DataValidationUtil {

    private DataValidationUtil() {
    }

    /**
     * Returns a new array of the same length whose elements are the trimmed tokens. A null token
     * stays null and an empty token stays "". A null array gives null.
     */
    public static String[] getValidAttribute(String[] atts) {
        if (atts == null) {
            return null;
        }
        String[] valid = new String[atts.length];
        for (int i = 0; i < atts.length; i++) {
            valid[i] = clean(atts[i]);
        }
        return valid;
    }

    private static String clean(String token) {
        if (token == null) {
            return null;
        }
        int start = 0;
        int end = token.length();
        while (start < end && isJunk(token.charAt(start))) {
            start++;
        }
        while (end > start && isJunk(token.charAt(end - 1))) {
            end--;
        }
        return token.substring(start, end);
    }

    // Whitespace (including the ideographic space), control characters and the byte-order mark.
    private static boolean isJunk(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || Character.isISOControl(c) || c == '\uFEFF';
    }
}
