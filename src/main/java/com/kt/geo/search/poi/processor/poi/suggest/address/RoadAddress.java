/*
 * Holds road-style address fields of a POI as a serializable value: street id, street name and
 * number, the administrative division names and an rbucode. The constructor fills every field from
 * the matching POI getter, and setters and getters read or replace them afterward. Nothing is
 * validated or derived, so a null from the POI is kept as null. Unlike ParcelAddress it also
 * carries eupMyeon and the street fields, and it has a readable toString for logging.
 */
package com.kt.geo.search.poi.processor.poi.suggest.address;

import com.kt.geo.search.poi.processor.poi.POI;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RoadAddress implements Serializable {
    private static final Logger log = LogManager.getLogger(RoadAddress.class);

    private String streetId;
    private String siDo;
    private String siGunGu;
    private String eupMyeonDong;
    private String eupMyeon;
    private String haengJeongDong;
    private String street;
    private String streetNumber;
    private String rbucode;


    /**
     * The fields are captured once at construction, so later edits to the POI are not reflected
     * here. A null POI throws NullPointerException on the first getter call.
     */
    public RoadAddress(POI poi) {
        this.rbucode = poi.getRbu();
        this.streetId = poi.getStreetId();
        this.siDo = poi.getSiDo();
        this.siGunGu = poi.getSiGunGu();
        this.eupMyeonDong = poi.getEupMyeonDong();
        this.eupMyeon = poi.getEupMyeon();
        this.haengJeongDong = poi.getHaengJeongDong();
        this.street = poi.getStreet();
        this.streetNumber = poi.getStreetNumber();
    }

    public void setStreetId(String streetId) {
        this.streetId = streetId;
    }

    public void setSiDo(String siDo) {
        this.siDo = siDo;
    }

    public void setSiGunGu(String siGunGu) {
        this.siGunGu = siGunGu;
    }

    public void setEupMyeonDong(String eupMyeonDong) {
        this.eupMyeonDong = eupMyeonDong;
    }

    public void setEupMyeon(String eupMyeon) {
        this.eupMyeon = eupMyeon;
    }

    public void setHaengJeongDong(String haengJeongDong) {
        this.haengJeongDong = haengJeongDong;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public void setRbucode(String rbucode) {
        this.rbucode = rbucode;
    }

    public String getStreetId() {
        return this.streetId;
    }

    public String getSiDo() {
        return this.siDo;
    }

    public String getSiGunGu() {
        return this.siGunGu;
    }

    public String getEupMyeonDong() {
        return this.eupMyeonDong;
    }

    public String getEupMyeon() {
        return this.eupMyeon;
    }

    public String getHaengJeongDong() {
        return this.haengJeongDong;
    }

    public String getStreet() {
        return this.street;
    }

    public String getStreetNumber() {
        return this.streetNumber;
    }

    public String getRbucode() {
        return this.rbucode;
    }

    /**
     * Goes through the getters rather than the fields, so null values print as the text "null".
     */
    public String toString() {
        return "RoadAddress(streetId=" + this.getStreetId() + ", siDo=" + this.getSiDo() + ", siGunGu=" + this.getSiGunGu() + ", eupMyeonDong=" + this.getEupMyeonDong() + ", eupMyeon=" + this.getEupMyeon() + ", haengJeongDong=" + this.getHaengJeongDong() + ", street=" + this.getStreet() + ", streetNumber=" + this.getStreetNumber() + ", rbucode=" + this.getRbucode() + ")";
    }
}
