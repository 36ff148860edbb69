package com.kt.geo.search.common.elements.extension.attribute;

import java.util.EnumSet;
import java.util.Set;

/**
 * Charging speed of an EV charger (파생입력속성코드), derived from its charger types: each
 * {@link EVStationChargerType} carries its speed.
 */
public enum EVStationSpeedType {
    FAST,
    SLOW;

    /**
     * The speeds of the given charger types, in declaration order; null when there is none (null
     * or empty input), so that an unset set is absent from the JSON.
     */
    public static Set<EVStationSpeedType> getSpeedTypes(Set<EVStationChargerType> chargerTypes) {
        Set<EVStationSpeedType> result = EnumSet.noneOf(EVStationSpeedType.class);
        if (chargerTypes != null) {
            for (EVStationChargerType chargerType : chargerTypes) {
                if (chargerType != null) {
                    result.add(chargerType.getSpeedType());
                }
            }
        }
        return result.isEmpty() ? null : result;
    }
}
