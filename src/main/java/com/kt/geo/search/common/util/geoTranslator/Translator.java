package com.kt.geo.search.common.util.geoTranslator;

/**
 * Converts points from UTM-K to WGS84. UTM-K is EPSG:5179, a Transverse Mercator projection
 * on GRS80 (lat0 38N, lon0 127.5E, k0 0.9996, false easting 1,000,000 m, false northing
 * 2,000,000 m); the conversion uses the Snyder TM series. GRS80 and WGS84 are treated as one datum.
 */
public final class Translator {

    private static final double A = 6378137.0;
    private static final double F = 1.0 / 298.257222101;
    private static final double E2 = F * (2.0 - F);
    private static final double EP2 = E2 / (1.0 - E2);
    private static final double K0 = 0.9996;
    private static final double LAT0 = Math.toRadians(38.0);
    private static final double LON0 = Math.toRadians(127.5);
    private static final double FE = 1000000.0;
    private static final double FN = 2000000.0;
    private static final double M0 = meridianArc(LAT0);

    private Translator() {
    }

    /**
     * Converts src from UTMK to WGS84, giving a GSLocation (lon, lat in degrees). Returns null for
     * a null source, a null coordinate or a null type.
     */
    public static Location convert(CoordinateType from, CoordinateType to, Location src) {
        if (from == null || to == null || src == null || src.getFirst() == null || src.getSecond() == null) {
            return null;
        }
        return toWgs84(src.getFirst(), src.getSecond());
    }

    /** Inverse Transverse Mercator: UTM-K easting/northing to WGS84 degrees. */
    private static GSLocation toWgs84(double x, double y) {
        double e4 = E2 * E2;
        double e6 = e4 * E2;
        double m = M0 + (y - FN) / K0;
        double mu = m / (A * (1.0 - E2 / 4.0 - 3.0 * e4 / 64.0 - 5.0 * e6 / 256.0));
        double sq = Math.sqrt(1.0 - E2);
        double e1 = (1.0 - sq) / (1.0 + sq);
        double phi1 = mu
                + (3.0 * e1 / 2.0 - 27.0 * Math.pow(e1, 3) / 32.0) * Math.sin(2.0 * mu)
                + (21.0 * e1 * e1 / 16.0 - 55.0 * Math.pow(e1, 4) / 32.0) * Math.sin(4.0 * mu)
                + (151.0 * Math.pow(e1, 3) / 96.0) * Math.sin(6.0 * mu)
                + (1097.0 * Math.pow(e1, 4) / 512.0) * Math.sin(8.0 * mu);
        double sin1 = Math.sin(phi1);
        double cos1 = Math.cos(phi1);
        double tan1 = Math.tan(phi1);
        double c1 = EP2 * cos1 * cos1;
        double t1 = tan1 * tan1;
        double w = 1.0 - E2 * sin1 * sin1;
        double n1 = A / Math.sqrt(w);
        double r1 = A * (1.0 - E2) / Math.pow(w, 1.5);
        double d = (x - FE) / (n1 * K0);
        double d2 = d * d;
        double lat = phi1 - (n1 * tan1 / r1) * (d2 / 2.0
                - (5.0 + 3.0 * t1 + 10.0 * c1 - 4.0 * c1 * c1 - 9.0 * EP2) * d2 * d2 / 24.0
                + (61.0 + 90.0 * t1 + 298.0 * c1 + 45.0 * t1 * t1 - 252.0 * EP2 - 3.0 * c1 * c1) * d2 * d2 * d2 / 720.0);
        double lon = LON0 + (d
                - (1.0 + 2.0 * t1 + c1) * d2 * d / 6.0
                + (5.0 - 2.0 * c1 + 28.0 * t1 - 3.0 * c1 * c1 + 8.0 * EP2 + 24.0 * t1 * t1) * d2 * d2 * d / 120.0) / cos1;
        return new GSLocation(Math.toDegrees(lon), Math.toDegrees(lat));
    }

    /** Length of the meridian arc from the equator to latitude phi (radians). */
    private static double meridianArc(double phi) {
        double e4 = E2 * E2;
        double e6 = e4 * E2;
        return A * ((1.0 - E2 / 4.0 - 3.0 * e4 / 64.0 - 5.0 * e6 / 256.0) * phi
                - (3.0 * E2 / 8.0 + 3.0 * e4 / 32.0 + 45.0 * e6 / 1024.0) * Math.sin(2.0 * phi)
                + (15.0 * e4 / 256.0 + 45.0 * e6 / 1024.0) * Math.sin(4.0 * phi)
                - (35.0 * e6 / 3072.0) * Math.sin(6.0 * phi));
    }
}
