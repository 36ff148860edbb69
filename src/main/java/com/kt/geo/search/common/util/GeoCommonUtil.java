package com.kt.geo.search.common.util;

import com.kt.geo.search.common.type.DistanceType;
import com.kt.geo.search.common.util.geoTranslator.GSLocation;

/**
 * Geometry helpers for WGS84 points.
 */
public final class GeoCommonUtil {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS_M = 6371008.8;

    private GeoCommonUtil() {
    }

    /**
     * Great-circle (haversine) distance between two WGS84 points (first = lon, second = lat,
     * degrees), in metres ({@link DistanceType#m}).
     */
    public static double distance(GSLocation a, GSLocation b, DistanceType unit) {
        double lat1 = Math.toRadians(a.getSecond());
        double lat2 = Math.toRadians(b.getSecond());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getFirst() - a.getFirst());
        double sLat = Math.sin(dLat / 2.0);
        double sLon = Math.sin(dLon / 2.0);
        double h = sLat * sLat + Math.cos(lat1) * Math.cos(lat2) * sLon * sLon;
        return 2.0 * EARTH_RADIUS_M * Math.asin(Math.sqrt(Math.min(1.0, Math.max(0.0, h))));
    }
}
