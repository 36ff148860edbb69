package com.kt.geo.search.common.elements.extension.converter;

import com.kt.geo.search.common.elements.extension.attribute.EVStationPaymentType;

/**
 * Converts ','-separated payment type codes (AMPOI_EC column 8) into a set
 * of {@link EVStationPaymentType}; unknown codes are skipped, blank input gives null.
 */
public class EVStationPaymentTypeConverter extends CodeSetConverter<EVStationPaymentType> {

    public EVStationPaymentTypeConverter() {
        super(EVStationPaymentType.class, EVStationPaymentType::getCode);
    }
}
