/*
 * Stand-in for the external address service: it reads plain data files instead of the address
 * database, which cannot be had.
 */
package com.kt.geo.search.addressService.addressSystem.dao.domain;

/**
 * A parcel node: the code of the legal dong (badm) it lies in.
 */
public class NodeInfo {

    private final String badmCode;

    public NodeInfo(String badmCode) {
        this.badmCode = badmCode;
    }

    public String getBadmCode() {
        return badmCode;
    }
}
