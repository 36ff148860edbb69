/*
 * Holds one searchable place record: the constructor derives a stable id from the reference id,
 * and the setters for name, branch, sub-name and locations fill companion index fields (romanized,
 * chosung, jamo copies, WGS84 coordinates) as a side effect. deriveSearchKeywords must run after
 * searchKeywords is filled, because it edits that set and then builds the romanized and chosung
 * sets from it. getHashKey serializes the whole record to JSON once and caches a SHA-256 of it, so
 * fields should be set before the first call.
 */
package com.kt.geo.search.poi.processor.poi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.hash.Hashing;
import com.kt.geo.search.common.elements.Attribute;
import com.kt.geo.search.common.elements.IHolder;
import com.kt.geo.search.common.elements.extension.Extension;
import com.kt.geo.search.common.util.ChosungUtil;
import com.kt.geo.search.common.util.SearchUtil;
import com.kt.geo.search.common.util.geoTranslator.CoordinateType;
import com.kt.geo.search.common.util.geoTranslator.GSLocation;
import com.kt.geo.search.common.util.geoTranslator.TMLocation;
import com.kt.geo.search.common.util.geoTranslator.Translator;
import com.kt.geo.search.lucene.utils.KoreanParser;
import com.kt.geo.search.poi.processor.poi.alias.Alias;
import com.kt.geo.search.poi.processor.poi.category.Category;
import com.kt.geo.search.poi.processor.poi.category.KthCategory;
import com.kt.geo.search.poi.processor.poi.charger.Charger;
import com.kt.geo.search.poi.processor.poi.tag.Tag;
import com.kt.geo.search.poi.processor.poi.tel.Tel;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import net.crizin.KoreanRomanizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class-level Jackson settings shape the JSON that getHashKey hashes: the listed properties
 * and null fields are left out, so changing them never changes the hash.
 */
@ToString
@JsonIgnoreProperties(value = { "featureClass", "bgm", "_category", "lastUpdateInLDT", "editCode", "romanizer" }, ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class POI
	implements IHolder, Serializable {

	private static final Logger	logger	= LoggerFactory.getLogger(POI.class);
	protected static final KoreanRomanizer romanizer = new KoreanRomanizer();
	// Shared serializer used only to build the JSON that getHashKey hashes.
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final KoreanParser jamoParser = new KoreanParser();
	// Cached digest; it is also JSON-ignored, so it never feeds into its own computation.
	@Setter
	@JsonIgnore
	private String hashKey;

	@Getter
	@Setter
	private String permission;
	@Getter
	@Setter
	private Set<String>	collectors;

	@Getter
	@Setter
	private boolean duplication;

	@Getter
	@Setter
	@JsonIgnore
	private String _poiVersion;

	@Getter
	@Setter
	private String id;

	// Keeps the raw external id; setRefId replaces it without recomputing id.
	@Getter
	private String refId;

	@Getter
	@Setter
	private Category category;

	@Getter
	@Setter
	private KthCategory kthCategory;

	@Getter
	private String name;

	@Getter
	@Setter
	private String nameAnalyzed;

	@Getter
	@Setter
	private String nameChosung;

	@Getter
	@Setter
	private String nameRomanized;

	@Getter
	@Setter
	private String nameJamo;

	@Getter
	@Setter
	private String nameAnalyzedJamo;

	@Getter
	@Setter
	private String nameEscaped;

	@Getter
	private String branch;

	@Getter
	@Setter
	private String branchAnalyzed;

	@Getter
	@Setter
	private String branchJamo;

	@Getter
	@Setter
	private String branchAnalyzedJamo;

	@Getter
	private String subName;

	@Getter
	@Setter
	private String subNameAnalyzed;

	@Getter
	@Setter
	private String subNameJamo;

	@Getter
	@Setter
	private String subNameAnalyzedJamo;

	@Getter
	@Setter
	private String orderKeyword;

	@Getter
	@Setter
	private String pnu;

	@Getter
	@Setter
	private String rbu;

	@Getter
	@Setter
	private String siDo; // 시/도

	@Getter
	@Setter
	private String siGunGu; // 시/군/구

	@Getter
	@Setter
	private String eupMyeonDong; // 읍/면/동

	@Getter
	@Setter
	private String haengJeongDong; // 행정동

	@Getter
	@Setter
	private String ri; // 리

	@Getter
	@Setter
	private String houseNumber; // 건물번호

	@Getter
	@Setter
	private String badmId;

	@Getter
	@Setter
	private String hadmId;

	@Getter
	@Setter
	private String streetId;

	@Getter
	@Setter
	private String eupMyeon;

	@Getter
	@Setter
	private String street;

	@Getter
	@Setter
	private String streetNumber;

	// Set through setLocation so that wgs84Location is derived in step with it.
	@Getter
	private TMLocation location;

	@Getter
	@Setter
	private POIGSLocation wgs84Location;

	@Getter
	private TMLocation entLocation; // 출입구

	@Getter
	@Setter
	private POIGSLocation wgs84EntLocation;

	@Getter
	@Setter
	private List<TMLocation> multiEntLocation;

	@Getter
	@Setter
	private List<POIGSLocation> wgs84MultiEntLocation;

	@Getter
	@Setter
	private List<TMLocation> multiEntForWalkingLocation;

	@Getter
	@Setter
	private List<POIGSLocation> wgs84MultiEntForWalkingLocation;

	@Getter
	@Setter
	private Double rank;

	@Getter
	@Setter
	private Double point;

	@Getter
	@Setter
	private Double masterPopularity;

	@Getter
	@Setter
	private Double middlePopularity;

	@Getter
	@Setter
	private Double subPopularity;

	@Getter
	@Setter
	private String _category;

	@Getter
	@Setter
	private List<String> parents;

	@Getter
	@Setter
	private List<SimplePOI> children;

	@Getter
	@Setter
	private Set<Tag> ocspTags;

	@Getter
	@Setter
	private Set<Tag> giopTags;

	@Getter
	@Setter
	private Set<Tag> gisTags;

	@Getter
	@Setter
	private String type;

	@Getter
	@Setter
	private List<String> suggest;

	@Getter
	@Setter
	private String country;

	@Getter
	@Setter
	private Set<String> searchKeywords;

	@Getter
	@Setter
	private Set<String> searchKeywordsAnalyzed;

	@Getter
	@Setter
	private Set<String> searchKeywordsRomanized;

	@Getter
	@Setter
	private Set<String> searchKeywordsChosung;

	@Getter
	@Setter
	private Set<String> searchKeywordsJamo;

	@Getter
	@Setter
	private Set<String> searchKeywordsAnalyzedJamo;

	@Getter
	@Setter
	private Extension extension;

	@Getter
	@Setter
	private Set<Charger> chargers;

	@Getter
	@Setter
	private Tel tel;

	@Setter
	private String _allTels;

	@Getter
	@Setter
	private Alias alias;

	@Setter
	@Getter
	private String IATA; // 공항코드 IATA
	@Setter
	@Getter
	private String ICAO; // 공항코드 ICAO
	@Setter
	@Getter
	private Double altitude;	// 공항 해발 고도

	@Getter
	@Setter
	private Float hoursOffsetFromUTC;

	@Getter
	@Setter
	private String DST;

	@Getter
	@Setter
	private TimeZone timezone;

	@Getter
	@Setter
	private String svcFlag;

	@Getter
	@Setter
	private String featureClass;

	@Getter
	@Setter
	private String bgm;

	@Getter
	@Setter
	private String editCode;

	@Getter
	@Setter
	private ZonedDateTime lastUpdateInLDT;

	/* Constructor */

	public POI(String permission, String id) {
		// Only searchKeywords starts as an empty set; the other collections stay null until set,
		// so addSuggest needs suggest assigned first.
		this.permission = permission;
		this.searchKeywords = new HashSet<String>();
		this.refId = id;
		if (id !=  null) {
			// Name-based UUID from the reference id's bytes in the platform default charset, so
			// the same refId always yields the same id; a null refId leaves id null.
			this.id = UUID.nameUUIDFromBytes(id.getBytes()).toString();
		}
	}

	@Override
	public void setRefId(String refId) {
		this.refId = refId;
	}

	@JsonIgnore
	public String getHashKey(){
		try {
			// The first successful call fixes the key; later field changes don't alter it unless
			// setHashKey clears or replaces it.
			if (this.hashKey == null) {
				// POI=>string 변환 후 string=>hash 변환
				synchronized (this){
					String json = mapper.writeValueAsString(this);
					this.hashKey = Hashing.sha256().hashString(json, StandardCharsets.UTF_8).toString();
				}
			}
		} catch (JsonProcessingException e) {
			// On failure hashKey stays null and null is returned, so the next call tries again.
			logger.warn(e.getMessage());
			return null;
		}

		return this.hashKey;
	}

	public void setName(String name) {
		this.name = name;
		// Romanized form is lowercased with spaces removed, e.g. a romanization "Gangnam Station"
		// becomes "gangnamstation".
		this.nameRomanized = KoreanRomanizer.romanize(name).toLowerCase().replace(" ", "");
		// The analyzed and jamo variants receive the unmodified name; no analysis happens here.
		this.nameAnalyzed = name;
		this.nameChosung = ChosungUtil.getChosung(name);
		this.nameJamo = name;
		this.nameAnalyzedJamo = name;
		this.nameEscaped = SearchUtil.deleteWhitespace(name);
	}


	public void setLocation(TMLocation location) {
		this.location = location;

		// Treats the location as UTM-K and converts it to WGS84; when the conversion returns null,
		// the previous wgs84Location is left unchanged.
		GSLocation gsLocation = (GSLocation)Translator.convert(CoordinateType.UTMK, CoordinateType.WGS84, this.location);
		if (gsLocation != null) {
			this.wgs84Location = new POIGSLocation(gsLocation.getFirst(),gsLocation.getSecond());
		}
	}

	public void setEntLocation(TMLocation location) {
		this.entLocation = location;

		// Same UTM-K to WGS84 conversion as setLocation, applied to the entrance point.
		GSLocation gsLocation = (GSLocation)Translator.convert(CoordinateType.UTMK, CoordinateType.WGS84, this.entLocation);
		if (gsLocation != null) {
			this.wgs84EntLocation = new POIGSLocation(gsLocation.getFirst(),gsLocation.getSecond());
		}
	}

	/**
	 * Adjusts the search keywords of specific POIs and derives the romanized and chosung keyword sets.
	 */
	public void deriveSearchKeywords() {
		// With a null keyword set nothing runs, so the romanized and chosung sets keep whatever
		// they held before.
		if (this.searchKeywords != null) {
			// Per-record overrides keyed on refId add or remove fixed keywords; they come before
			// derivation so the derived sets reflect them.
			if("7287493".equals(this.refId) ||  "16311832".equals(this.refId)){
				this.searchKeywords.add("킨텍스");
			}
			if("7758077".equals(this.refId)){
				this.searchKeywords.add("kt분당");
			}
			if("7354511".equals(this.refId) || "7354088".equals(this.refId)){
				this.searchKeywords.add("서울대");
			}
			if("7354421".equals(this.refId)){
				this.searchKeywords.add("연세대");
			}
			if("7237303".equals(this.refId) || "7237304".equals(this.refId)){
				this.searchKeywords.add("강남고속버스터미널");
				this.searchKeywords.add("강남터미널");
				this.searchKeywords.add("강남고속터미널");
			}
			if("13720505".equals(this.refId)){
				this.searchKeywords.remove("sc");
			}
			if("7237308".equals(this.refId)){
				this.searchKeywords.add("인천터미널");
			}
			if("8269349".equals(this.refId)){
				this.searchKeywords.add("남한산성");
			}
			if("16699521".equals(this.refId)){
				this.searchKeywords.remove("산학협력관");
			}
			if("16679673".equals(this.refId)){
				this.searchKeywords.remove("유시티찜질방");
				this.searchKeywords.remove("유시티불가마");
			}
			if("7319057".equals(this.refId)){
				this.searchKeywords.add("경기고");
			}
			if("11298974".equals(this.refId)){
				this.searchKeywords.add("YTN");
				this.searchKeywords.add("ytn");
				this.searchKeywords.add("와이티엔");
			}
			if("7311396".equals(this.refId)){
				this.searchKeywords.remove("와이티엔");
			}
			if("5687646".equals(this.refId)){
				this.searchKeywords.remove("와이티엔타워");
				this.searchKeywords.remove("ytn빌딩");
			}
			// Records with a gas station code whose category middle code is "0305" get three extra
			// keywords; each null in the chain skips this step.
			if(getExtension() != null && getExtension().getGasStationCode() != null
					&& getCategory() != null && getCategory().getMiddleCode() != null
					&& getCategory().getMiddleCode().equals("0305")) {
				this.searchKeywords.add("마스크");
				this.searchKeywords.add("공적마스크");
				this.searchKeywords.add("공적마스크판매");
			}

			// Fresh TreeSets replace any earlier derived sets, so repeat calls don't accumulate
			// stale entries, and keywords mapping to the same form collapse into one sorted entry.
			this.searchKeywordsRomanized = new TreeSet<String>();
			this.searchKeywordsChosung = new TreeSet<String>();

			Iterator<String> sKeywords = this.searchKeywords.iterator();
			while(sKeywords.hasNext()) {
				String sk =  sKeywords.next();
				// Null or empty keywords stay in searchKeywords but add nothing to the derived
				// sets.
				if (StringUtils.isNotEmpty(sk)) {
					this.searchKeywordsRomanized.add(KoreanRomanizer.romanize(sk).toLowerCase().replace(" ", ""));
					this.searchKeywordsChosung.add(ChosungUtil.getChosung(sk));
				}
			}
			// These three fields point at the same set instance as searchKeywords, so later
			// changes to any one show in all of them.
			this.searchKeywordsAnalyzed = this.searchKeywords;
			this.searchKeywordsJamo  = this.searchKeywords;
			this.searchKeywordsAnalyzedJamo = this.searchKeywords;
		}
	}

	public void addSuggest(String suggest) {
		this.suggest.add(suggest);
	}

	// Returns an empty string rather than null when no phone data is attached.
	public String get_allTels() {
		if (tel != null) {
			return tel.getAllTels();
		} else {
			return "";
		}
	}

	@Override
	public <T> void inject(Attribute<T> attr) {
	}

	public void setBranch(String branch) {
		// The analyzed and jamo branch fields are plain copies of the raw value.
		this.branch = branch;
		this.branchAnalyzed = branch;
		this.branchJamo = branch;
		this.branchAnalyzedJamo  = branch;
	}

	public void setSubName(String subName) {
		// The analyzed and jamo sub-name fields are plain copies of the raw value.
		this.subName = subName;
		this.subNameAnalyzed = subName;
		this.subNameJamo = subName;
		this.subNameAnalyzedJamo = subName;
	}

}
