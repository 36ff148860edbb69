package com.kt.geo.search.common.util;

/**
 * Removes special characters and whitespace ("SC", "WC") from a text, keeping only letters
 * (Hangul included) and digits, e.g. "스타벅스 강남R점(2층)" gives "스타벅스강남R점2층".
 */
public class RemoveSCWC {

    private RemoveSCWC() {
    }

    /**
     * Returns the letters and digits of the text in their order; case is kept. Null gives null.
     */
    public static String removeSC(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            if (Character.isLetterOrDigit(cp)) {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
