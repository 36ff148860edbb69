package com.kt.geo.search.common.util.geoTranslator;

/**
 * A WGS84 point in decimal degrees: first = longitude, second = latitude.
 */
public class GSLocation extends Location {

    private static final long serialVersionUID = 1L;

    private final Double lon;
    private final Double lat;

    public GSLocation(Double lon, Double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    @Override
    public Double getFirst() {
        return lon;
    }

    @Override
    public Double getSecond() {
        return lat;
    }
}
