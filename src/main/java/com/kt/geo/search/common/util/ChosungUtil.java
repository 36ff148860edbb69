package com.kt.geo.search.common.util;

/**
 * Extracts the initial consonants (chosung) of Hangul syllables, e.g. "강남역" gives "ㄱㄴㅇ".
 */
public class ChosungUtil {

    private static final char HANGUL_BASE = 0xAC00;
    private static final char HANGUL_LAST = 0xD7A3;
    // Syllables per initial consonant: 21 vowels x 28 finals.
    private static final int CHOSUNG_STEP = 21 * 28;
    private static final char[] CHOSUNG = {
        'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
        'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
    };

    private ChosungUtil() {
    }

    /**
     * Only the chosung: each Hangul syllable gives its initial consonant, a lone consonant jamo
     * (ㄱ..ㅎ) is kept, and every other character is dropped. "GS25 강남점" gives "ㄱㄴㅈ".
     * Null gives null.
     */
    public static String getChosung(String text) {
        return getChosung(text, false);
    }

    /**
     * As {@link #getChosung(String)}; with keepOthers true the characters that are not Hangul
     * syllables are passed through unchanged instead of dropped: "CGV강남" gives "CGVㄱㄴ".
     * Null gives null.
     */
    public static String getChosung(String text, boolean keepOthers) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= HANGUL_BASE && c <= HANGUL_LAST) {
                sb.append(CHOSUNG[(c - HANGUL_BASE) / CHOSUNG_STEP]);
            } else if (keepOthers || (c >= 'ㄱ' && c <= 'ㅎ')) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
