package com.kt.geo.search.common.util.geoTranslator;

/**
 * Coordinate reference systems known to {@link Translator}: UTM-K (EPSG:5179, metres) and WGS84 (degrees).
 */
public enum CoordinateType {
    UTMK,
    WGS84
}
