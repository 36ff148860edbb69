/*
 * Checks the UTM-K to WGS84 conversion at the projection's false origin and at a second known
 * point, to 1e-5 degrees. It also checks that haversine distance in metres is 0 for a point and
 * itself, and about 111.2 m for a 0.001-degree step in latitude.
 */
package com.kt.geo.search.common.util.geoTranslator;

import com.kt.geo.search.common.type.DistanceType;
import com.kt.geo.search.common.util.GeoCommonUtil;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * UTM-K to WGS84 conversion and haversine distance.
 */
public class TranslatorTest {

    @Test
    public void convertsUtmkToWgs84() {
        Location origin = Translator.convert(CoordinateType.UTMK, CoordinateType.WGS84, new TMLocation(1000000.0, 2000000.0));
        assertTrue(origin instanceof GSLocation);
        // At the false origin both offsets are zero, so longitude is exactly lon0 and latitude
        // comes back to lat0 through the series.
        assertEquals(127.5, origin.getFirst(), 1e-5);
        assertEquals(38.0, origin.getSecond(), 1e-5);

        Location cityHall = Translator.convert(CoordinateType.UTMK, CoordinateType.WGS84, new TMLocation(953898.32, 1952009.37));
        assertEquals(126.97797, cityHall.getFirst(), 1e-5);
        assertEquals(37.56630, cityHall.getSecond(), 1e-5);
    }

    @Test
    public void distanceInMetres() {
        GSLocation a = new GSLocation(126.97797, 37.56630);
        assertEquals(0.0, GeoCommonUtil.distance(a, a, DistanceType.m), 0.0);
        double d = GeoCommonUtil.distance(a, new GSLocation(126.97797, 37.56730), DistanceType.m);
        assertEquals(111.2, d, 0.1);
    }
}
