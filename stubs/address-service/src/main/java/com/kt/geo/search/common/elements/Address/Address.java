/*
 * Stand-in for the external address service: it reads plain data files instead of the address
 * database, which cannot be had.
 */
package com.kt.geo.search.common.elements.Address;

import java.util.List;

/**
 * The address found for a code: its parcel-address elements.
 */
public class Address {

    private final List<ParcelAddress> parcelAddressList;

    public Address(List<ParcelAddress> parcelAddressList) {
        this.parcelAddressList = parcelAddressList;
    }

    public List<ParcelAddress> getParcelAddressList() {
        return parcelAddressList;
    }
}
