package com.kt.geo.search.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Search-field helpers: whitespace removal and the order keyword (the normalized alias a POI is
 * sorted by).
 */
public class SearchUtil {

    private SearchUtil() {
    }

    /**
     * Removes all whitespace. Null gives null.
     */
    public static String deleteWhitespace(String text) {
        return StringUtils.deleteWhitespace(text);
    }

    /**
     * True when the keyword still has a letter or digit once made into an order keyword, i.e.
     * {@link #makeOrderKeyword(String)} gives a non-empty result.
     */
    public static boolean acceptOrderKeyword(String keyword) {
        return StringUtils.isNotEmpty(makeOrderKeyword(keyword));
    }

    /**
     * The order keyword: lower-cased, with whitespace and special characters removed, e.g.
     * "KT 광화문(East)" gives "kt광화문east". Null gives null.
     */
    public static String makeOrderKeyword(String keyword) {
        if (keyword == null) {
            return null;
        }
        return RemoveSCWC.removeSC(keyword).toLowerCase();
    }
}
