/*
 * Stand-in for the external address service: it reads plain data files instead of the address
 * database, which cannot be had.
 */
package com.kt.geo.search.common.elements.Address;

/**
 * A parcel-address element; the stand-in carries only its administrative-dong name.
 */
public class ParcelAddress {

    private final String haengJeongDong;

    public ParcelAddress(String haengJeongDong) {
        this.haengJeongDong = haengJeongDong;
    }

    public String getHaengJeongDong() {
        return haengJeongDong;
    }
}
