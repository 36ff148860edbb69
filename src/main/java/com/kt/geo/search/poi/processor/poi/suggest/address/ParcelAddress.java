/*
 * Holds address fields of a POI as a serializable value. The constructor reads the code, the
 * administrative division names and the house number from a POI, and plain setters and getters let
 * them be read or replaced later. Nothing is checked or derived, so whatever the POI returns, null
 * included, is stored as it is.
 */
package com.kt.geo.search.poi.processor.poi.suggest.address;

import com.kt.geo.search.poi.processor.poi.POI;

import java.io.Serializable;

public class ParcelAddress implements Serializable {
    private String pnuCode;
    private String siDo;
    private String siGunGu;
    private String eupMyeonDong;
    private String haengJeongDong;
    private String ri;
    private String houseNumber;

    /**
     * Each value is read once through the POI getters. Later changes to the POI do not reach this
     * object; only the setters below change its state.
     */
    public ParcelAddress(POI poi) {
        this.pnuCode = poi.getPnu();
        this.siDo = poi.getSiDo();
        this.siGunGu = poi.getSiGunGu();
        this.eupMyeonDong = poi.getEupMyeonDong();
        this.haengJeongDong = poi.getHaengJeongDong();
        this.ri = poi.getRi();
        this.houseNumber = poi.getHouseNumber();
    }

    public void setPnuCode(String pnuCode) {
        this.pnuCode = pnuCode;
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

    public void setHaengJeongDong(String haengJeongDong) {
        this.haengJeongDong = haengJeongDong;
    }

    public void setRi(String ri) {
        this.ri = ri;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getPnuCode() {
        return this.pnuCode;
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

    public String getHaengJeongDong() {
        return this.haengJeongDong;
    }

    public String getRi() {
        return this.ri;
    }

    public String getHouseNumber() {
        return this.houseNumber;
    }
}
