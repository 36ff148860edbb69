package com.kt.geo.search.poi.processor.poi;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.kt.geo.search.common.util.geoTranslator.GSLocation;

import java.io.Serializable;

/**
 * A WGS84 point (degrees) as stored in the POI documents, in the Elasticsearch geo_point object
 * form {"lat":..,"lon":..}.
 */
@JsonPropertyOrder({"lat", "lon"})
public class POIGSLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private Double lat;
    private Double lon;

    /** For Jackson. */
    public POIGSLocation() {
    }

    public POIGSLocation(Double lon, Double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    /** Copies lon = first and lat = second; a null location leaves both null. */
    public POIGSLocation(GSLocation g) {
        if (g != null) {
            this.lon = g.getFirst();
            this.lat = g.getSecond();
        }
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    @Override
    public String toString() {
        return "POIGSLocation(lon=" + lon + ", lat=" + lat + ")";
    }
}
