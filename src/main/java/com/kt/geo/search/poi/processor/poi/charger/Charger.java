/*
 * Holds one electric-vehicle charger record as a plain bean that ChargerParser fills from a
 * pipe-delimited line and Jackson turns into JSON. Jackson merges the annotations on a field, its
 * getter and its setter, so output uses names such as "prices", "locationType" and
 * "chargingTypes", not the Java names. Null fields are left out of the JSON, and unknown
 * properties are skipped when reading it. Because price and openingHours are raw Map fields, the
 * EVStationPrice and OpeningHours objects the parser stores in them must themselves be Map types.
 */
package com.kt.geo.search.poi.processor.poi.charger;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.kt.geo.search.common.elements.extension.attribute.EVStationAuthorizationType;
import com.kt.geo.search.common.elements.extension.attribute.EVStationChargerType;
import com.kt.geo.search.common.elements.extension.attribute.EVStationPaymentMethod;
import com.kt.geo.search.common.elements.extension.attribute.EVStationPaymentType;
import com.kt.geo.search.common.elements.extension.attribute.EVStationSpeedType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Charger implements Serializable {
    /**
     * Source identifier taken from the first column of a parsed line; it has no JSON rename, so it
     * appears as "refId".
     */
    private String refId;

    private String chargerCode;

    private String evStationCode;
    /**
     * ChargerParser never sets this, so it stays null after parsing and is then omitted from the
     * JSON.
     */
    @JsonProperty("status")
    private String status;
    /**
     * Declared as a raw Map so it can hold the EVStationPrice built by the parser; it is written
     * to JSON as "prices", plural, unlike the Java name.
     */
    @JsonProperty("prices")
    private Map price;

    private Map openingHours;
    /**
     * Tri-state flag: the yes/no converter gives true or false, and a null value means the key is
     * dropped from the JSON.
     */
    @JsonProperty("locationType")
    private Boolean evStationLocationType;

    @JsonProperty("chargingTypes")
    private Set<EVStationChargerType> evStationChargerTypes; // 충전기타입코드

    /**
     * No input column feeds this set; the parser derives it from evStationChargerTypes, so
     * changing the charger types without recomputing it leaves the two out of step.
     */
    @JsonProperty("speedTypes")
    private Set<EVStationSpeedType> evStationSpeedTypes; //파생입력속성코드

    /**
     * Kept as plain strings rather than an enum, so any value the set converter produces passes
     * through unchanged.
     */
    @JsonProperty("capacities")
    private Set<String> evStationCapacities; //파생주입구타입코드

    @JsonProperty("paymentTypes")
    private Set<EVStationPaymentType> evStationPaymentTypes; //결재타입코드

    @JsonProperty("paymentMethods")
    private Set<EVStationPaymentMethod> evStationPaymentMethods; //결재매체코드

    /**
     * The JSON name "bookingService" differs from both the Java name and the Korean note; external
     * readers see only the JSON name.
     */
    @JsonProperty("bookingService")
    private Boolean reservationService; //예약서비스코드

    @JsonProperty("authorizationTypes")
    private Set<EVStationAuthorizationType> evStationAuthorizationTypes; //충전승인방식코드

    @JsonProperty("internetConnection")
    private Boolean evStationInternetService; //인터넷서비스코드

    public Charger() {
    }

    public String getRefId() {
        return refId;
    }

    public String getChargerCode() {
        return chargerCode;
    }

    public String getEvStationCode() {
        return evStationCode;
    }

    public String getStatus() {
        return status;
    }

    public Map getPrice() {
        return price;
    }

    public Map getOpeningHours() {
        return openingHours;
    }

    public Boolean getEvStationLocationType() {
        return evStationLocationType;
    }

    public Set<EVStationChargerType> getEvStationChargerTypes() {
        return evStationChargerTypes;
    }

    public Set<EVStationSpeedType> getEvStationSpeedTypes() {
        return evStationSpeedTypes;
    }

    public Set<String> getEvStationCapacities() {
        return evStationCapacities;
    }

    public Set<EVStationPaymentType> getEvStationPaymentTypes() {
        return evStationPaymentTypes;
    }

    public Set<EVStationPaymentMethod> getEvStationPaymentMethods() {
        return evStationPaymentMethods;
    }

    public Boolean getReservationService() {
        return reservationService;
    }

    public Set<EVStationAuthorizationType> getEvStationAuthorizationTypes() {
        return evStationAuthorizationTypes;
    }

    public Boolean getEvStationInternetService() {
        return evStationInternetService;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setChargerCode(String chargerCode) {
        this.chargerCode = chargerCode;
    }

    public void setEvStationCode(String evStationCode) {
        this.evStationCode = evStationCode;
    }

    /**
     * Repeating the field's JSON name on the setter keeps reading and writing on the same key; if
     * the two names differed, Jackson would see two properties.
     */
    @JsonProperty("status")
    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty("prices")
    public void setPrice(Map price) {
        this.price = price;
    }

    public void setOpeningHours(Map openingHours) {
        this.openingHours = openingHours;
    }

    @JsonProperty("locationType")
    public void setEvStationLocationType(Boolean evStationLocationType) {
        this.evStationLocationType = evStationLocationType;
    }

    @JsonProperty("chargingTypes")
    public void setEvStationChargerTypes(Set<EVStationChargerType> evStationChargerTypes) {
        this.evStationChargerTypes = evStationChargerTypes;
    }

    @JsonProperty("speedTypes")
    public void setEvStationSpeedTypes(Set<EVStationSpeedType> evStationSpeedTypes) {
        this.evStationSpeedTypes = evStationSpeedTypes;
    }

    @JsonProperty("capacities")
    public void setEvStationCapacities(Set<String> evStationCapacities) {
        this.evStationCapacities = evStationCapacities;
    }

    @JsonProperty("paymentTypes")
    public void setEvStationPaymentTypes(Set<EVStationPaymentType> evStationPaymentTypes) {
        this.evStationPaymentTypes = evStationPaymentTypes;
    }

    @JsonProperty("paymentMethods")
    public void setEvStationPaymentMethods(Set<EVStationPaymentMethod> evStationPaymentMethods) {
        this.evStationPaymentMethods = evStationPaymentMethods;
    }

    @JsonProperty("bookingService")
    public void setReservationService(Boolean reservationService) {
        this.reservationService = reservationService;
    }

    @JsonProperty("authorizationTypes")
    public void setEvStationAuthorizationTypes(Set<EVStationAuthorizationType> evStationAuthorizationTypes) {
        this.evStationAuthorizationTypes = evStationAuthorizationTypes;
    }

    @JsonProperty("internetConnection")
    public void setEvStationInternetService(Boolean evStationInternetService) {
        this.evStationInternetService = evStationInternetService;
    }

    /**
     * Uses the Java field names rather than the JSON names and prints nulls as "null", so log text
     * differs from the serialized form; Maps and Sets print through their own toString.
     */
    @Override
    public String toString() {
        return "Charger(refId=" + this.getRefId() + ", chargerCode=" + this.getChargerCode() + ", evStationCode=" + this.getEvStationCode() + ", status=" + this.getStatus() + ", price=" + this.getPrice() + ", openingHours=" + this.getOpeningHours() + ", evStationLocationType=" + this.getEvStationLocationType() + ", evStationChargerTypes=" + this.getEvStationChargerTypes() + ", evStationSpeedTypes=" + this.getEvStationSpeedTypes() + ", evStationCapacities=" + this.getEvStationCapacities() + ", evStationPaymentTypes=" + this.getEvStationPaymentTypes() + ", evStationPaymentMethods=" + this.getEvStationPaymentMethods() + ", reservationService=" + this.getReservationService() + ", evStationAuthorizationTypes=" + this.getEvStationAuthorizationTypes() + ", evStationInternetService=" + this.getEvStationInternetService() + ")";
    }
}
