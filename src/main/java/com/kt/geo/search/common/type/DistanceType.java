package com.kt.geo.search.common.type;

/**
 * Units for distances returned by GeoCommonUtil: metres.
 */
public enum DistanceType {
    m
}
