package com.kt.geo.search.common.elements.extension.converter;

import com.kt.geo.search.common.elements.extension.attribute.EVStationPaymentMethod;

/**
 * Converts ','-separated payment method codes (AMPOI_EC column 9) into a set
 * of {@link EVStationPaymentMethod}; unknown codes are skipped, blank input gives null.
 */
public class EVStationPaymentMethodConverter extends CodeSetConverter<EVStationPaymentMethod> {

    public EVStationPaymentMethodConverter() {
        super(EVStationPaymentMethod.class, EVStationPaymentMethod::getCode);
    }
}
