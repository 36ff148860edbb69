package com.kt.geo.search.common.type;

/**
 * Units for distances returned by GeoCommonUtil: metres and kilometres.
 */
public enum DistanceType {
    m,
    km
}
