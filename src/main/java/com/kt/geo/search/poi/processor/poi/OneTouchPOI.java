/*
 * Wraps one POI as a per-level entry carrying a display name. The constructor copies the address,
 * location, ranking and keyword fields from the base POI and derives a fixed id from the base id
 * plus the level. It also reduces the base phone data to one number and keeps only the non-empty
 * tag ids. Collections and location objects are stored as the base getters return them; nothing is
 * copied here. Only setPoiLocation derives a second value (a WGS84 point from a UTM-K point);
 * every other setter just assigns its own field.
 */
package com.kt.geo.search.poi.processor.poi;

import com.kt.geo.search.common.util.geoTranslator.CoordinateType;
import com.kt.geo.search.common.util.geoTranslator.Location;
import com.kt.geo.search.common.util.geoTranslator.TMLocation;
import com.kt.geo.search.common.util.geoTranslator.Translator;
import com.kt.geo.search.poi.processor.poi.category.Category;
import com.kt.geo.search.poi.processor.poi.tag.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class OneTouchPOI {
	private String permission;
	private String _poiVersion;
	private String id;
	private String refId;
	private Category category;
	private String name;
	private String branch;
	private String subName;
	private String pnu;
	private String rbu;
	private String siDo;
	private String siGunGu;
	private String eupMyeonDong;
	private String haengJeongDong;
	private String ri;
	private String houseNumber;
	private String badmId;
	private String hadmId;
	private String streetId;
	private String street;
	private String streetNumber;
	/**
	 * Set from the base together with wgs84Location, but the two are kept in step by nothing here:
	 * setLocation and setWgs84Location each change only their own field.
	 */
	private TMLocation location;
	private POIGSLocation wgs84Location;
	private TMLocation entLocation;
	private POIGSLocation wgs84EntLocation;
	private List<TMLocation> multiEntLocation;
	private List<POIGSLocation> wgs84MultiEntLocation;
	/**
	 * Stays null, never an empty list, when the base has no tag with a non-empty id.
	 */
	private List<String> tags;
	private Double rank;
	private Double point;
	private Integer level;
	private String displayName;
	/**
	 * Not filled by the constructor; stays null until setPoiLocation is called.
	 */
	private TMLocation poiLocation;
	private POIGSLocation wgs84PoiLocation;

	private Set<String> searchKeywords;

	/**
	 * At most one number taken from the base phone data, or null when the base has none.
	 */
	private String tel;

	/**
	 * The level becomes part of the id, so the same base with different levels yields distinct
	 * records and the same base and level always yields the same id.
	 */
	public OneTouchPOI(POI base, Integer level, String displayName) {
		this.permission = base.getPermission();
		this._poiVersion = base.get_poiVersion();
		// Name-based UUID of base id followed by the decimal level, e.g. id "123" and level 2 hash
		// the name "1232"; a null level prints as "null". getBytes uses the platform default
		// charset, so non-ASCII ids hash according to that charset.
		this.id =  UUID.nameUUIDFromBytes(String.format("%s%d",base.getId(),level).getBytes()).toString();
		this.refId = base.getRefId();
		this.category = base.getCategory();
		this.name = base.getName();
		this.branch = base.getBranch();
		this.subName = base.getSubName();
		this.pnu = base.getPnu();
		this.rbu = base.getRbu();
		this.siDo = base.getSiDo();
		this.siGunGu = base.getSiGunGu();
		this.eupMyeonDong = base.getEupMyeonDong();
		this.haengJeongDong = base.getHaengJeongDong();
		this.ri = base.getRi();
		this.houseNumber = base.getHouseNumber();
		this.badmId = base.getBadmId();
		this.hadmId = base.getHadmId();
		this.streetId = base.getStreetId();
		this.street = base.getStreet();
		this.streetNumber = base.getStreetNumber();
		this.location = base.getLocation();
		this.wgs84Location = base.getWgs84Location();
		this.entLocation = base.getEntLocation();
		this.wgs84EntLocation = base.getWgs84EntLocation();
		this.multiEntLocation = base.getMultiEntLocation();
		this.wgs84MultiEntLocation = base.getWgs84MultiEntLocation();
		this.rank = base.getRank();
		this.point = base.getPoint();
		this.searchKeywords = base.getSearchKeywords();
		// Representative numbers take priority; the normal list is used only when the
		// representative list is null or empty. In both cases the "number" entry of the first map
		// is cast to String, so a non-String value there throws ClassCastException.
		if(base.getTel()!=null) {
			if(base.getTel().getRepresentation() != null && base.getTel().getRepresentation().size()>0) {
				tel = (String) base.getTel().getRepresentation().get(0).get("number");
			} else if(base.getTel().getNormal() != null && base.getTel().getNormal().size()>0) {
				tel = (String) base.getTel().getNormal().get(0).get("number");
			}
		}
		this.level = level;
		this.displayName = displayName;

		// Tags with a null or empty id are skipped, e.g. ids ["A", "", "B"] give ["A", "B"].
		if(base.getOcspTags()!= null && base.getOcspTags().size()>0) {
			List<String> poiTags = new ArrayList<>();
			for(Tag tag: base.getOcspTags()) {
				if(StringUtils.isNotEmpty(tag.getTagId())) {
					poiTags.add(tag.getTagId());
				}
			}
			// Leaving tags null when every id was empty keeps the field absent rather than an
			// empty list.
			if(poiTags.size()>0) {
				this.tags = poiTags;
			}
		}
	}

	/**
	 * Stores a UTM-K point and fills wgs84PoiLocation from it, so set the pair through this method
	 * rather than setWgs84PoiLocation.
	 */
	public void setPoiLocation(TMLocation poiLocation) {
		this.poiLocation = poiLocation;

		Location gsLocation = Translator.convert(CoordinateType.UTMK, CoordinateType.WGS84, this.poiLocation);
		// When the conversion returns null, wgs84PoiLocation keeps whatever value it had before;
		// it is not cleared.
		if(gsLocation!=null) this.wgs84PoiLocation = new POIGSLocation(gsLocation.getFirst(), gsLocation.getSecond());
	}

	public String getPermission() {
		return permission;
	}

	public String get_poiVersion() {
		return _poiVersion;
	}

	public String getId() {
		return id;
	}

	public String getRefId() {
		return refId;
	}

	public Category getCategory() {
		return category;
	}

	public String getName() {
		return name;
	}

	public String getBranch() {
		return branch;
	}

	public String getSubName() {
		return subName;
	}

	public String getPnu() {
		return pnu;
	}

	public String getRbu() {
		return rbu;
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

	public TMLocation getEntLocation() {
		return entLocation;
	}

	public POIGSLocation getWgs84EntLocation() {
		return wgs84EntLocation;
	}

	public List<TMLocation> getMultiEntLocation() {
		return multiEntLocation;
	}

	public List<POIGSLocation> getWgs84MultiEntLocation() {
		return wgs84MultiEntLocation;
	}

	/**
	 * Null when the base had no usable tag ids, so callers must check before iterating.
	 */
	public List<String> getTags() {
		return tags;
	}

	public Double getRank() {
		return rank;
	}

	public Double getPoint() {
		return point;
	}

	public Integer getLevel() {
		return level;
	}

	public String getDisplayName() {	return displayName;	}

	public TMLocation getPoiLocation() {
		return poiLocation;
	}

	public POIGSLocation getWgs84PoiLocation() {
		return wgs84PoiLocation;
	}

	public Set<String> getSearchKeywords() {
		return searchKeywords;
	}

	/**
	 * Null when the base had no phone data or both number lists were empty.
	 */
	public String getTel() {
		return tel;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public void set_poiVersion(String _poiVersion) {
		this._poiVersion = _poiVersion;
	}

	/**
	 * Replaces the id derived from base id and level; nothing re-derives it afterwards.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}

	public void setPnu(String pnu) {
		this.pnu = pnu;
	}

	public void setRbu(String rbu) {
		this.rbu = rbu;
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

	public void setStreet(String street) {
		this.street = street;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	/**
	 * Changes only the UTM-K point; wgs84Location keeps its earlier value.
	 */
	public void setLocation(TMLocation location) {
		this.location = location;
	}

	public void setWgs84Location(POIGSLocation wgs84Location) {
		this.wgs84Location = wgs84Location;
	}

	public void setEntLocation(TMLocation entLocation) {
		this.entLocation = entLocation;
	}

	public void setWgs84EntLocation(POIGSLocation wgs84EntLocation) {
		this.wgs84EntLocation = wgs84EntLocation;
	}

	public void setMultiEntLocation(List<TMLocation> multiEntLocation) {
		this.multiEntLocation = multiEntLocation;
	}

	public void setWgs84MultiEntLocation(List<POIGSLocation> wgs84MultiEntLocation) {
		this.wgs84MultiEntLocation = wgs84MultiEntLocation;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public void setRank(Double rank) {
		this.rank = rank;
	}

	public void setPoint(Double point) {
		this.point = point;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Sets the WGS84 point without touching poiLocation, unlike setPoiLocation.
	 */
	public void setWgs84PoiLocation(POIGSLocation wgs84PoiLocation) {
		this.wgs84PoiLocation = wgs84PoiLocation;
	}

	public void setSearchKeywords(Set<String> searchKeywords) {
		this.searchKeywords = searchKeywords;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	@Override
	public String toString() {
		// Reads every field through its getter, so null fields print as "null" and lists and sets
		// print through their own toString.
		return "OneTouchPOI(permission=" + this.getPermission() + ", _poiVersion=" + this.get_poiVersion() + ", id=" + this.getId() + ", refId=" + this.getRefId() + ", category=" + this.getCategory() + ", name=" + this.getName() + ", branch=" + this.getBranch() + ", subName=" + this.getSubName() + ", pnu=" + this.getPnu() + ", rbu=" + this.getRbu() + ", siDo=" + this.getSiDo() + ", siGunGu=" + this.getSiGunGu() + ", eupMyeonDong=" + this.getEupMyeonDong() + ", haengJeongDong=" + this.getHaengJeongDong() + ", ri=" + this.getRi() + ", houseNumber=" + this.getHouseNumber() + ", badmId=" + this.getBadmId() + ", hadmId=" + this.getHadmId() + ", streetId=" + this.getStreetId() + ", street=" + this.getStreet() + ", streetNumber=" + this.getStreetNumber() + ", location=" + this.getLocation() + ", wgs84Location=" + this.getWgs84Location() + ", entLocation=" + this.getEntLocation() + ", wgs84EntLocation=" + this.getWgs84EntLocation() + ", multiEntLocation=" + this.getMultiEntLocation() + ", wgs84MultiEntLocation=" + this.getWgs84MultiEntLocation() + ", tags=" + this.getTags() + ", rank=" + this.getRank() + ", point=" + this.getPoint() + ", level=" + this.getLevel() + ", displayName=" + this.getDisplayName() + ", poiLocation=" + this.getPoiLocation() + ", wgs84PoiLocation=" + this.getWgs84PoiLocation() + ", searchKeywords=" + this.getSearchKeywords() + ", tel=" + this.getTel() + ")";
	}




}
