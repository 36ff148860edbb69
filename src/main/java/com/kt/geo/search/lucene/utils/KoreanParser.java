package com.kt.geo.search.lucene.utils;

/**
 * The Korean jamo parser that POI holds in a static field. It keeps no state and nothing calls
 * it yet, so creating it never fails.
 */
public class KoreanParser {

    /**
     * Creates the parser; there is nothing to load.
     */
    public KoreanParser() {
    }
}
