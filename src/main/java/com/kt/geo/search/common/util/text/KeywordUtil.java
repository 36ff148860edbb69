package com.kt.geo.search.common.util.text;

import org.apache.commons.lang3.StringUtils;

/**
 * Keyword clean-up helpers.
 */
public class KeywordUtil {

    private KeywordUtil() {
    }

    /**
     * Removes every '.' from the keyword, e.g. "k.t.a" gives "kta". Null gives null.
     */
    public static String removeDots(String keyword) {
        return StringUtils.remove(keyword, '.');
    }
}
