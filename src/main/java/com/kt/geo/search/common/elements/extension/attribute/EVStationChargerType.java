package com.kt.geo.search.common.elements.extension.attribute;

/**
 * Connector type of an EV charger (충전기타입코드, AMPOI_EC column 6). Each constant holds its
 * AMPOI code and its charging speed. JSON uses the constant name.
 */
public enum EVStationChargerType {
    DC_CHADEMO("01", EVStationSpeedType.FAST),
    AC_SLOW("02", EVStationSpeedType.SLOW),
    DC_COMBO("04", EVStationSpeedType.FAST),
    AC3("07", EVStationSpeedType.FAST);

    private final String code;
    private final EVStationSpeedType speedType;

    EVStationChargerType(String code, EVStationSpeedType speedType) {
        this.code = code;
        this.speedType = speedType;
    }

    public String getCode() {
        return code;
    }

    public EVStationSpeedType getSpeedType() {
        return speedType;
    }
}
