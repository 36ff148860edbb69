package com.kt.geo.search.common.elements.extension.converter;

import com.kt.geo.search.common.elements.extension.attribute.EVStationAuthorizationType;

/**
 * Converts ','-separated authorization type codes (AMPOI_EC column 11) into a set
 * of {@link EVStationAuthorizationType}; unknown codes are skipped, blank input gives null.
 */
public class EVStationAuthorizationTypeConverter extends CodeSetConverter<EVStationAuthorizationType> {

    public EVStationAuthorizationTypeConverter() {
        super(EVStationAuthorizationType.class, EVStationAuthorizationType::getCode);
    }
}
