package com.kt.geo.search.common.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Groups of POIs whose data comes from a partner and gets its own permission labels: gas
 * stations (middle code 0305) and parking places (sub code 060401), each described by its POI
 * category codes.
 */
public enum DataGroup {
    GasStation(new Category("0305", Category.Level.Middle)),
    ParkingPlace(new Category("060401", Category.Level.Sub));

    private final List<Category> categoryList;

    DataGroup(Category... categories) {
        this.categoryList = Collections.unmodifiableList(Arrays.asList(categories));
    }

    /** The categories of this group; never null. */
    public List<Category> getCategoryList() {
        return categoryList;
    }
}
