/*
 * Builds a flat, serializable view of a POI for search output. The copy constructor pulls
 * identifiers, categories, name parts, address parts and coordinates from a POI. Jackson writes
 * only the non-null fields and accepts unknown properties when reading. The no-argument
 * constructor and the setters let Jackson rebuild an instance, and let callers fill fields the
 * copy constructor leaves empty. type and naviRank are never taken from the POI, so they stay
 * null, and out of the JSON, until setType or setNaviRank is called.
 */
package com.kt.geo.search.poi.processor.poi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.kt.geo.search.common.util.geoTranslator.TMLocation;
import com.kt.geo.search.poi.processor.poi.category.Category;
import com.kt.geo.search.poi.processor.poi.category.KthCategory;

import java.io.Serializable;

/**
 * NON_NULL keeps missing address parts out of the output: a POI without ri or houseNumber
 * serializes with neither key. ignoreUnknown lets JSON that carries extra properties still
 * deserialize.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimplePOI implements Serializable {
    private String id;
    private String refId;
    /**
     * Filled only through setType; the POI constructor leaves it null.
     */
    private String type;
    private Category category;
    private KthCategory kthCategory;
    private String name;
    private String subName;
    private String branch;
    private String pnuId;
    private String rbuId;
    private String siDo;
    private String siGunGu;
    private String eupMyeonDong;
    private String haengJeongDong;
    private String ri;
    private String houseNumber;
    private String badmId;
    private String hadmId;
    private String streetId;
    private String eupMyeon;
    private String street;
    private String streetNumber;

    /**
     * Position of type TMLocation taken as-is from the POI, held apart from the WGS84 pair below.
     */
    private TMLocation location;
    private POIGSLocation wgs84Location;
    /**
     * Boxed so an unset rank stays null and is dropped from JSON rather than written as 0.0;
     * naviRank is filled only through setNaviRank.
     */
    private Double rank;
    private Double naviRank;

    /**
     * Used by Jackson when reading JSON; every field starts null.
     */
    public SimplePOI() { }

    /**
     * Copies the POI field by field; the POI must be non-null because its getters are called at
     * once. pnuId and rbuId come from getPnu and getRbu, so the names differ between the two
     * types.
     */
    public SimplePOI(POI poi) {
        this.id = poi.getId();
        this.refId = poi.getRefId();
        this.category = poi.getCategory();
        this.kthCategory = poi.getKthCategory();
        this.name = poi.getName();
        this.subName = poi.getSubName();
        this.branch = poi.getBranch();
        this.pnuId = poi.getPnu();
        this.rbuId = poi.getRbu();
        this.siDo = poi.getSiDo();
        this.siGunGu = poi.getSiGunGu();
        this.eupMyeonDong = poi.getEupMyeonDong();
        this.haengJeongDong = poi.getHaengJeongDong();
        this.ri = poi.getRi();
        this.houseNumber = poi.getHouseNumber();
        this.badmId = poi.getBadmId();
        this.hadmId = poi.getHadmId();
        this.streetId = poi.getStreetId();
        this.eupMyeon = poi.getEupMyeon();
        this.street = poi.getStreet();
        this.streetNumber = poi.getStreetNumber();

        this.location = poi.getLocation();

        // The WGS84 point is rebuilt as a new POIGSLocation, with longitude passed before
        // latitude. A POI without one leaves wgs84Location null, so it is omitted from JSON.
        if (poi.getWgs84Location() != null) {
            this.wgs84Location = new POIGSLocation(poi.getWgs84Location().getLon(), poi.getWgs84Location().getLat());
        }

        // naviRank is not copied here, so rank is the only score that carries over from the POI.
        this.rank = poi.getRank();
    }

    public String getId() {
        return id;
    }

    public String getRefId() {
        return refId;
    }

    public String getType() {
        return type;
    }

    public Category getCategory() {
        return category;
    }

    public KthCategory getKthCategory() {
        return kthCategory;
    }

    public String getName() {
        return name;
    }

    public String getSubName() {
        return subName;
    }

    public String getBranch() {
        return branch;
    }

    public String getPnuId() {
        return pnuId;
    }

    public String getRbuId() {
        return rbuId;
    }

    public String getSiDo() {
        return siDo;
    }

    public String getSiGunGu() {
        return siGunGu;
    }

    public String getEupMyeonDong() {
        return eupMyeonDong;
    }

    public String getHaengJeongDong() {
        return haengJeongDong;
    }

    public String getRi() {
        return ri;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getBadmId() {
        return badmId;
    }

    public String getHadmId() {
        return hadmId;
    }

    public String getStreetId() {
        return streetId;
    }

    public String getEupMyeon() {
        return eupMyeon;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public TMLocation getLocation() {
        return location;
    }

    public POIGSLocation getWgs84Location() {
        return wgs84Location;
    }

    public Double getRank() {
        return rank;
    }

    public Double getNaviRank() {
        return naviRank;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setKthCategory(KthCategory kthCategory) {
        this.kthCategory = kthCategory;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setPnuId(String pnuId) {
        this.pnuId = pnuId;
    }

    public void setRbuId(String rbuId) {
        this.rbuId = rbuId;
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

    public void setBadmId(String badmId) {
        this.badmId = badmId;
    }

    public void setHadmId(String hadmId) {
        this.hadmId = hadmId;
    }

    public void setStreetId(String streetId) {
        this.streetId = streetId;
    }

    public void setEupMyeon(String eupMyeon) {
        this.eupMyeon = eupMyeon;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public void setLocation(TMLocation location) {
        this.location = location;
    }

    public void setWgs84Location(POIGSLocation wgs84Location) {
        this.wgs84Location = wgs84Location;
    }

    /**
     * Passing null removes rank from the serialized output because of NON_NULL.
     */
    public void setRank(Double rank) {
        this.rank = rank;
    }

    public void setNaviRank(Double naviRank) {
        this.naviRank = naviRank;
    }

    /**
     * Lists every field through its getter in declaration order; a null field prints as the word
     * null.
     */
    @Override
    public String toString() {
        return "SimplePOI(id=" + this.getId() + ", refId=" + this.getRefId() + ", type=" + this.getType() + ", category=" + this.getCategory() + ", kthCategory=" + this.getKthCategory() + ", name=" + this.getName() + ", subName=" + this.getSubName() + ", branch=" + this.getBranch() + ", pnuId=" + this.getPnuId() + ", rbuId=" + this.getRbuId() + ", siDo=" + this.getSiDo() + ", siGunGu=" + this.getSiGunGu() + ", eupMyeonDong=" + this.getEupMyeonDong() + ", haengJeongDong=" + this.getHaengJeongDong() + ", ri=" + this.getRi() + ", houseNumber=" + this.getHouseNumber() + ", badmId=" + this.getBadmId() + ", hadmId=" + this.getHadmId() + ", streetId=" + this.getStreetId() + ", eupMyeon=" + this.getEupMyeon() + ", street=" + this.getStreet() + ", streetNumber=" + this.getStreetNumber() + ", location=" + this.getLocation() + ", wgs84Location=" + this.getWgs84Location() + ", rank=" + this.getRank() + ", naviRank=" + this.getNaviRank() + ")";
    }
}
