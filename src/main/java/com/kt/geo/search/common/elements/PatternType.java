package com.kt.geo.search.common.elements;

/**
 * Search pattern override of a landmark document (LandMark.patternOverride), written by name,
 * e.g. "patternOverride":"LANDMARK_ONLY".
 */
public enum PatternType {
    /** Landmark-only POI: its category is a landmark-only one, or it is in landmark-onlyId.list. */
    LANDMARK_ONLY
}
