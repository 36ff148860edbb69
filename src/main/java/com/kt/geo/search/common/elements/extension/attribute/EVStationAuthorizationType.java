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

    /** The constant with this AMPOI code, or null when there is none. */
    public static EVStationAuthorizationType fromCode(String code) {
        for (EVStationAuthorizationType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
