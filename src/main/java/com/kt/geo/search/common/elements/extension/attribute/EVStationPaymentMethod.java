package com.kt.geo.search.common.elements.extension.attribute;

/**
 * Means of payment accepted at an EV station (결재매체코드, AMPOI_EC column 9).
 * Each constant holds its AMPOI code. JSON uses the constant name.
 */
public enum EVStationPaymentMethod {
    CREDIT_CARD("01"),
    MEMBERSHIP_CARD("02"),
    MOBILE("03"),
    CASH("04");

    private final String code;

    EVStationPaymentMethod(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
