/*
 * Stand-in for the external address service: it reads plain data files instead of the address
 * database, which cannot be had.
 */
package com.kt.geo.search.common.elements.Address;

/**
 * An administrative boundary record: code, name, level (e.g. "SIDO") and the boundary as GeoJSON
 * geometry text (a MultiPolygon in UTM-K).
 */
public class BundInformation {

    private final String code;
    private final String name;
    private final String level;
    private final String geometry;

    public BundInformation(String code, String name, String level, String geometry) {
        this.code = code;
        this.name = name;
        this.level = level;
        this.geometry = geometry;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getLevel() {
        return level;
    }

    public String getGeometry() {
        return geometry;
    }
}
