/*
 * Turns one pipe-delimited text line into a Charger, placing columns 0 to 12 in fixed positions.
 * Each column goes through a shared static converter for its type (yes/no flags, enum sets, string
 * sets), or through applyData on a new price or opening-hours object. Speed types are not read
 * from the line; they are computed from the charger types already parsed. Empty input gives null,
 * and a line with too few columns throws.
 */
package com.kt.geo.search.poi.processor.poi.charger;

import com.kt.geo.search.common.elements.extension.attribute.EVStationChargerType;
import com.kt.geo.search.common.elements.extension.attribute.EVStationPrice;
import com.kt.geo.search.common.elements.extension.attribute.EVStationSpeedType;
import com.kt.geo.search.common.elements.extension.attribute.OpeningHours;
import com.kt.geo.search.common.elements.extension.converter.EVStationAuthorizationTypeConverter;
import com.kt.geo.search.common.elements.extension.converter.EVStationChargerTypeConverter;
import com.kt.geo.search.common.elements.extension.converter.EVStationPaymentMethodConverter;
import com.kt.geo.search.common.elements.extension.converter.EVStationPaymentTypeConverter;
import com.kt.geo.search.common.elements.extension.converter.SetStringConverter;
import com.kt.geo.search.common.elements.extension.converter.YesOrNoConverter;
import com.kt.geo.search.poi.processor.utils.DataValidationUtil;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ChargerParser {
    /**
     * Static converters are shared by every parser instance and call, so they must not keep
     * per-line state.
     */
    final static YesOrNoConverter yesOrNoConverter = new YesOrNoConverter();
    final static EVStationChargerTypeConverter chargerTypeConverter = new EVStationChargerTypeConverter();
    final static SetStringConverter setStringConverter = new SetStringConverter();
    final static EVStationPaymentTypeConverter paymentTypeConverter = new EVStationPaymentTypeConverter();
    final static EVStationPaymentMethodConverter paymentMethodConverter = new EVStationPaymentMethodConverter();
    final static EVStationAuthorizationTypeConverter authorizationTypeConverter = new EVStationAuthorizationTypeConverter();

    public ChargerParser(){}

    /**
     * Returns null for null or empty input; otherwise it returns a fully filled Charger or throws
     * IllegalArgumentException.
     */
    public Charger _parse(String str) {
        if (StringUtils.isNotEmpty(str)) {
            // splitPreserveAllTokens keeps empty columns, so "a||c" becomes ["a","","c"] and every
            // value stays at its fixed index.
            String[] atts = DataValidationUtil.getValidAttribute(StringUtils.splitPreserveAllTokens(str, "|"));
            // A line with 12 columns fails with "cannot parsed data(12):..." followed by the line;
            // columns after index 12 are ignored.
            if (atts.length < 13) {
                throw new IllegalArgumentException("cannot parsed data(" + atts.length + "):" + str);
            }
            Charger charger = new Charger();

            charger.setRefId(atts[0]);
            charger.setChargerCode(atts[1]);
            charger.setEvStationCode(atts[2]);
            // The price object parses its own column text through applyData and is stored through
            // the raw Map setter.
            EVStationPrice price = new EVStationPrice();
            price.applyData(atts[3]);
            charger.setPrice(price);
            OpeningHours openingHours = new OpeningHours();
            openingHours.applyData(atts[4]);
            charger.setOpeningHours(openingHours);
            charger.setEvStationLocationType(yesOrNoConverter.convert(atts[5]));
            // The charger-type set is kept in a local because the speed types below are derived
            // from this same set, so this step must run first.
            Set<EVStationChargerType> types = chargerTypeConverter.convert(atts[6]);
            charger.setEvStationChargerTypes(types);
            // Column 7 holds capacities; speed types have no column, which is why the next payment
            // column is index 8.
            charger.setEvStationCapacities(setStringConverter.convert(atts[7]));
            charger.setEvStationSpeedTypes(EVStationSpeedType.getSpeedTypes(types));
            charger.setEvStationPaymentTypes(paymentTypeConverter.convert(atts[8]));
            charger.setEvStationPaymentMethods(paymentMethodConverter.convert(atts[9]));
            charger.setReservationService(yesOrNoConverter.convert(atts[10]));
            charger.setEvStationAuthorizationTypes(authorizationTypeConverter.convert(atts[11]));
            charger.setEvStationInternetService(yesOrNoConverter.convert(atts[12]));

            return charger;
        }
        return null;
    }
}
