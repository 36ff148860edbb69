/*
 * Stand-in for the external address service: it reads plain data files instead of the address
 * database, which cannot be had.
 */
package com.kt.geo.search.addressService;

import com.kt.geo.search.common.elements.Address.Address;
import com.kt.geo.search.common.elements.Address.BundInformation;
import com.kt.geo.search.domain.stepbystep.Level;

import java.util.List;

/**
 * Address look-ups used by the processor: the administrative dong of a code, and the boundary
 * records of one administrative level.
 */
public interface AddressHandler {

    /** The address of an administrative-dong (hadm) code, or null when the code is unknown. */
    Address getAddressByCode(String code);

    /** All boundary records of the given level; never null. */
    List<BundInformation> getBundInfo(Level level);
}
