package com.kt.geo.search.common.util.text;

/**
 * Splits Hangul syllables into compatibility jamo (initial, medial and final, if any) for jamo
 * search, e.g. "강남" gives "ㄱㅏㅇㄴㅏㅁ". Compound vowels and finals stay one jamo (ㅘ, ㄳ).
 */
public class JamoUtil {

    private static final char HANGUL_BASE = 0xAC00;
    private static final char HANGUL_LAST = 0xD7A3;
    private static final int JUNGSEONG_COUNT = 21;
    private static final int JONGSEONG_COUNT = 28;
    private static final char[] CHOSEONG = {
        'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
        'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
    };
    private static final char[] JUNGSEONG = {
        'ㅏ', 'ㅐ', 'ㅑ', 'ㅒ', 'ㅓ', 'ㅔ', 'ㅕ', 'ㅖ', 'ㅗ', 'ㅘ', 'ㅙ',
        'ㅚ', 'ㅛ', 'ㅜ', 'ㅝ', 'ㅞ', 'ㅟ', 'ㅠ', 'ㅡ', 'ㅢ', 'ㅣ'
    };
    // Index 0 is "no final consonant".
    private static final char[] JONGSEONG = {
        0, 'ㄱ', 'ㄲ', 'ㄳ', 'ㄴ', 'ㄵ', 'ㄶ', 'ㄷ', 'ㄹ', 'ㄺ',
        'ㄻ', 'ㄼ', 'ㄽ', 'ㄾ', 'ㄿ', 'ㅀ', 'ㅁ', 'ㅂ', 'ㅄ', 'ㅅ',
        'ㅆ', 'ㅇ', 'ㅈ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
    };

    private JamoUtil() {
    }

    /**
     * Returns the text with every Hangul syllable replaced by its jamo; other characters pass
     * through. Null gives null.
     */
    public static String getJamo(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() * 3);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= HANGUL_BASE && c <= HANGUL_LAST) {
                int index = c - HANGUL_BASE;
                int jong = index % JONGSEONG_COUNT;
                int jung = (index / JONGSEONG_COUNT) % JUNGSEONG_COUNT;
                int cho = index / (JONGSEONG_COUNT * JUNGSEONG_COUNT);
                sb.append(CHOSEONG[cho]).append(JUNGSEONG[jung]);
                if (jong != 0) {
                    sb.append(JONGSEONG[jong]);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
