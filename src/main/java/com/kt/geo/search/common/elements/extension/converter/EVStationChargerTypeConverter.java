package com.kt.geo.search.common.elements.extension.converter;

import com.kt.geo.search.common.elements.extension.attribute.EVStationChargerType;

/**
 * Converts ','-separated charger type codes (AMPOI_EC column 6) into a set
 * of {@link EVStationChargerType}; unknown codes are skipped, blank input gives null.
 */
public class EVStationChargerTypeConverter extends CodeSetConverter<EVStationChargerType> {

    public EVStationChargerTypeConverter() {
        super(EVStationChargerType.class, EVStationChargerType::getCode);
    }
}
