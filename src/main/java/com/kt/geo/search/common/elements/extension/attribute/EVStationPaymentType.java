package com.kt.geo.search.common.elements.extension.attribute;

/**
 * How charging is paid for at an EV station (결재타입코드, AMPOI_EC column 8).
 * Each constant holds its AMPOI code. JSON uses the constant name.
 */
public enum EVStationPaymentType {
    FREE("01"),
    PAY_PER_USE("02"),
    MEMBERSHIP("03");

    private final String code;

    EVStationPaymentType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
