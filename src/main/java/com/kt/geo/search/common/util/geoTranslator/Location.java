package com.kt.geo.search.common.util.geoTranslator;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Objects;

/**
 * A two-valued point in some coordinate system. Two locations are equal when they are of the
 * same class and have the same first and second values.
 */
public abstract class Location implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The first coordinate (x / easting, or longitude). */
    @JsonIgnore
    public abstract Double getFirst();

    /** The second coordinate (y / northing, or latitude). */
    @JsonIgnore
    public abstract Double getSecond();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Location other = (Location) o;
        return Objects.equals(getFirst(), other.getFirst()) && Objects.equals(getSecond(), other.getSecond());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), getFirst(), getSecond());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getFirst() + ", " + getSecond() + ")";
    }
}
