package com.kt.geo.search.common.elements.extension.attribute;

/**
 * How a charging session is authorized (충전승인방식코드, AMPOI_EC column 11).
 * Each constant holds its AMPOI code. JSON uses the constant name.
 */
public enum EVStationAuthorizationType {
    RFID_CARD("01"),
    CREDIT_CARD("02"),
    MOBILE_APP("03"),
    PLUG_AND_CHARGE("04");

    private final String code;

    EVStationAuthorizationType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
