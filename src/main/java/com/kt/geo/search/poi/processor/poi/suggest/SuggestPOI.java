/*
 * Carries a POI suggestion document: a random UUID id, type and reference id, names, phone
 * numbers, addresses, categories, location, rank and point, serialized without null fields. The
 * constructors copy their inputs and derive telsEscaped from tels. setName fills the display,
 * standard and jamo names with the same string and derives chosung from it. Getters come from
 * Lombok while every setter is written out, and apart from setName each setter changes one field,
 * so derived fields are not kept in step through them.
 */
package com.kt.geo.search.poi.processor.poi.suggest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.kt.geo.search.common.util.ChosungUtil;
import com.kt.geo.search.poi.processor.poi.POIGSLocation;
import com.kt.geo.search.poi.processor.poi.category.Category;
import com.kt.geo.search.poi.processor.poi.category.KthCategory;
import com.kt.geo.search.poi.processor.poi.suggest.address.ParcelAddress;
import com.kt.geo.search.poi.processor.poi.suggest.address.RoadAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@ToString
public class SuggestPOI {
  protected String id; // String randomUUID
  protected String refId; // String 참조 ID
  protected String type; // String 유형
  protected String name_jamo; // String JAMO SEARCH 에 사용되는 이름
  protected String name_standard; // String 원본의 이름
  protected String name; // String 검색 후보에 표시되는 이름
  protected String chosung; // String 이름의 초성
  protected List<String> tels;
  protected List<String> telsEscaped;
  protected List<RoadAddress> roadAddresses; // 도로명 주소 정보
  protected List<ParcelAddress> parcelAddresses; // 지번 주소 정보
  protected Category category; // 분류 코드 정보
  protected KthCategory kthCategory; // 분류 코드 정보
  protected POIGSLocation location; // 위치 정보
  protected Double rank;
  protected Double point;
  protected boolean represent;

  public SuggestPOI() {
    // Draws a fresh random id for each instance, unlike Suggest's name-based id, so the same POI
    // built twice gets two ids; setNewId draws another.
    this.id = UUID.randomUUID().toString();
  }

  public SuggestPOI(String type, String refId, Double rank, Double point,
      List<RoadAddress> roadAddresses, List<ParcelAddress> parcelAddresses, List<String> tels,
      Category category, POIGSLocation location) {
    this.id = UUID.randomUUID().toString();
    this.type = type;
    this.refId = refId;
    this.rank = rank;
    this.point = point;
    this.roadAddresses = roadAddresses;
    this.parcelAddresses = parcelAddresses;
    this.tels = tels;
    // telsEscaped stays null for a null or empty list and is then left out of JSON. Otherwise each
    // number loses its hyphens, so "02-123-4567" becomes "021234567".
    if (tels != null && tels.size() > 0) {
      telsEscaped = new ArrayList<>();
      for (String t : tels) {
        telsEscaped.add(StringUtils.replace(t, "-", ""));
      }
    }
    this.category = category;
    this.location = location;
    // represent starts false here, and within this class only setRepresent changes it.
    this.represent = false;
  }

  /**
   * Same as the previous constructor but also stores kthCategory, which the other leaves null.
   * Neither constructor sets a name, so the name fields stay null until setName is called.
   */
  public SuggestPOI(String type, String refId, Double rank, Double point,
      List<RoadAddress> roadAddresses, List<ParcelAddress> parcelAddresses, List<String> tels,
      Category category, KthCategory kthCategory, POIGSLocation location) {
    this.id = UUID.randomUUID().toString();
    this.type = type;
    this.refId = refId;
    this.rank = rank;
    this.point = point;
    this.roadAddresses = roadAddresses;
    this.parcelAddresses = parcelAddresses;
    this.tels = tels;
    if (tels != null && tels.size() > 0) {
      telsEscaped = new ArrayList<>();
      for (String t : tels) {
        telsEscaped.add(StringUtils.replace(t, "-", ""));
      }
    }
    this.category = category;
    this.kthCategory = kthCategory;
    this.location = location;
    this.represent = false;
  }

  public void setName(String name) {
    this.name = name;

    this.name_standard = name;
    // name_jamo receives the raw name here, with spaces kept and no jamo conversion, unlike
    // Suggest.setName.
    this.name_jamo = name;
    // Uses the one-argument getChosung on the name with its spaces kept.
    this.chosung = ChosungUtil.getChosung(name);
  }

  public void setNewId() {
    this.id = UUID.randomUUID().toString();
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

  public void setName_jamo(String name_jamo) {
    this.name_jamo = name_jamo;
  }

  public void setName_standard(String name_standard) {
    this.name_standard = name_standard;
  }

  public void setChosung(String chosung) {
    this.chosung = chosung;
  }

  /**
   * Leaves telsEscaped as it was built from the earlier list, so the two lists can diverge unless
   * setTelsEscaped is also called.
   */
  public void setTels(List<String> tels) {
    this.tels = tels;
  }

  public void setTelsEscaped(List<String> telsEscaped) {
    this.telsEscaped = telsEscaped;
  }

  public void setRoadAddresses(List<RoadAddress> roadAddresses) {
    this.roadAddresses = roadAddresses;
  }

  public void setParcelAddresses(List<ParcelAddress> parcelAddresses) {
    this.parcelAddresses = parcelAddresses;
  }

  public void setCategory(Category category) {
    this.category = category;
  }

  public void setKthCategory(KthCategory kthCategory) {
    this.kthCategory = kthCategory;
  }

  public void setLocation(POIGSLocation location) {
    this.location = location;
  }

  public void setRank(Double rank) {
    this.rank = rank;
  }

  public void setPoint(Double point) {
    this.point = point;
  }

  public void setRepresent(boolean represent) {
    this.represent = represent;
  }

}
