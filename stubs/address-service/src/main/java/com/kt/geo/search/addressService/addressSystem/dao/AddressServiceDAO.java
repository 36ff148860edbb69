/*
 * Stand-in for the external address service: it reads plain data files instead of the address
 * database, which cannot be had.
 */
package com.kt.geo.search.addressService.addressSystem.dao;

import com.kt.geo.search.addressService.DataFiles;
import com.kt.geo.search.addressService.addressSystem.dao.domain.NodeInfo;
import com.kt.geo.search.common.util.geoTranslator.TMLocation;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the parcel containing a UTM-K point. Parcels come from {@code parcel.txt}
 * ({@code pnu|badmCode|x1,y1;x2,y2;...}, one UTM-K polygon ring each), read once when
 * constructed; a record whose ring does not parse is skipped. The constructor never throws.
 */
public class AddressServiceDAO {
    private static final Logger log = LogManager.getLogger(AddressServiceDAO.class);

    private final List<Parcel> parcels = new ArrayList<>();

    public AddressServiceDAO() {
        for (String[] record : DataFiles.read("parcel.txt", 3)) {
            try {
                parcels.add(new Parcel(new NodeInfo(record[1]), record[2]));
            } catch (RuntimeException e) {
                log.warn("Parcel {} has a bad ring; skipped: {}", record[0], e.toString());
            }
        }
    }

    /**
     * Returns the first parcel whose ring contains the point (ray casting), or null when none
     * does or the point is missing. Every parcel of the file is a leaf, so {@code leafOnly}
     * changes nothing.
     */
    public NodeInfo getLeafPnuFromParcelAddressByLocation(TMLocation loc, boolean leafOnly) {
        if (loc == null || loc.getFirst() == null || loc.getSecond() == null) {
            return null;
        }
        double x = loc.getFirst();
        double y = loc.getSecond();
        for (Parcel parcel : parcels) {
            if (parcel.contains(x, y)) {
                return parcel.node;
            }
        }
        return null;
    }

    /** One parcel: its node and its ring as coordinate arrays. */
    private static final class Parcel {
        private final NodeInfo node;
        private final double[] xs;
        private final double[] ys;

        Parcel(NodeInfo node, String ring) {
            String[] points = ring.split(";");
            if (points.length < 3) {
                throw new IllegalArgumentException("a ring needs at least 3 points");
            }
            this.node = node;
            this.xs = new double[points.length];
            this.ys = new double[points.length];
            for (int i = 0; i < points.length; i++) {
                String[] xy = points[i].split(",");
                if (xy.length != 2) {
                    throw new IllegalArgumentException("bad point '" + points[i] + "'");
                }
                xs[i] = Double.parseDouble(xy[0].trim());
                ys[i] = Double.parseDouble(xy[1].trim());
            }
        }

        boolean contains(double x, double y) {
            boolean inside = false;
            for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
                if ((ys[i] > y) != (ys[j] > y)
                        && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
                    inside = !inside;
                }
            }
            return inside;
        }
    }
}
