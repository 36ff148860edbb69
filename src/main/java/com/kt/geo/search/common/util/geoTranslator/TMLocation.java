package com.kt.geo.search.common.util.geoTranslator;

/**
 * A UTM-K (EPSG:5179) point: easting x and northing y in metres. JSON form: {"x":..,"y":..}.
 */
public class TMLocation extends Location {

    private static final long serialVersionUID = 1L;

    private Double x;
    private Double y;

    /** For Jackson. */
    public TMLocation() {
    }

    public TMLocation(Double x, Double y) {
        this.x = x;
        this.y = y;
    }

    public Double getX() {
        return x;
    }

    public void setX(Double x) {
        this.x = x;
    }

    public Double getY() {
        return y;
    }

    public void setY(Double y) {
        this.y = y;
    }

    @Override
    public Double getFirst() {
        return x;
    }

    @Override
    public Double getSecond() {
        return y;
    }
}
