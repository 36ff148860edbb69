/*
 * Builds a search-suggestion entry that stores its name in display, space-stripped, jamo and
 * chosung forms and gets its score from makeScore. The constructors differ in where the id comes
 * from (a name-based UUID or a given id), which source and include sets they fill, and which of
 * rank, point and hit feed the score. When SuggestCons is complete, makeScore takes the larger of
 * a rank/point score and a hit score; otherwise it uses only the rank/point score.
 */
package com.kt.geo.search.poi.processor.poi.suggest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.kt.geo.search.common.util.ChosungUtil;
import com.kt.geo.search.common.util.text.JamoUtil;
import com.kt.geo.search.poi.processor.poi.POIGSLocation;
import com.kt.geo.search.poi.processor.poi.category.Category;
import com.kt.geo.search.poi.processor.poi.category.KthCategory;
import com.kt.geo.search.poi.processor.poi.suggest.address.ParcelAddress;
import com.kt.geo.search.poi.processor.poi.suggest.address.RoadAddress;
import com.kt.geo.search.poi.processor.utils.SuggestCons;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
public class Suggest implements Serializable {
  private static final Logger log = LogManager.getLogger(Suggest.class);

  protected String id; // String ID
  protected Set<String> source; // Set<String> 출처
  protected Set<String> include; // Set<String> 포함 대상
  protected Set<String> exclude; // Set<String> 제외 대상
  protected String name_jamo; // String 공백 제거된 이름의 JAMO SEARCH 에 사용되는 값
  protected String name; // String 검색 후보에 표시되는 이름
  protected String name_chosung; // String 공백 제거된 이름의 초성 에 사용되는 값
  protected String name_escaped; // String 공백이 제거된 이름
  protected Double rank; // iRank 검색 후보의 Rank
  protected Double point; // RINPoint 검색 후보의 인기도
  protected Double hit; // Hit 검색 후보의 Hit
  protected Double score; // Score 검색 후보의 점수

  protected String refId; // 대상의 원본 ID
  protected List<RoadAddress> roadAddresses; // 도로명 주소 정보
  protected List<ParcelAddress> parcelAddresses; // 지번 주소 정보
  protected Category category; // 분류 코드 정보
  protected KthCategory kthCategory; // 분류 코드 정보
  protected POIGSLocation location; // 위치 정보

  public Suggest(String name, Double hit) {
    this.name = name;
    this.hit = hit;
  }

  /**
   * The id is a name-based UUID of the name's bytes in the platform charset, so equal names yield
   * equal ids, and include starts as just "all". Rank and point are passed as 0.0, so the score
   * rests on hit alone.
   */
  public Suggest(String source, String name, Double hit, SuggestCons cons) {
    this.source = new HashSet<>();
    this.source.add(source);
    this.include = new HashSet<>();
    this.include.add("all");
    this.id = UUID.nameUUIDFromBytes(name.getBytes()).toString();
    setName(name);
    this.hit = hit;
    this.score = makeScore(cons, 0.0, 0.0, hit);
  }

  public Suggest(Set<String> source, String name, Double hit, SuggestCons cons) {
    this.source = source;
    this.include = new HashSet<>();
    this.include.add("all");
    this.id = UUID.nameUUIDFromBytes(name.getBytes()).toString();
    setName(name);
    this.hit = hit;
    this.score = makeScore(cons, 0.0, 0.0, hit);
  }

  public Suggest(Set<String> source, Set<String> include, Set<String> exclude, String name,
      Double rank, Double point, Double hit, SuggestCons cons) {
    this.id = UUID.nameUUIDFromBytes(name.getBytes()).toString();
    this.source = source;
    this.include = include;
    this.exclude = exclude;
    setName(name);
    this.rank = rank;
    this.point = point;
    this.hit = hit;
    this.score = makeScore(cons, rank, point, hit);
  }

  /**
   * Hit is left null here and scored as 0.0. With a complete cons that gives a hit score of ln(1)
   * = 0, so the score is the rank/point part unless that part is below zero.
   */
  public Suggest(String source, String id, String name, Set<String> include, Set<String> exclude,
      Double rank, Double point, SuggestCons cons) {
    this.source = new HashSet<>();
    this.source.add(source);
    this.include = include;
    this.exclude = exclude;
    this.id = id;
    setName(name);
    this.rank = rank;
    this.point = point;
    this.score = makeScore(cons, rank, point, 0.0);
  }

  /**
   * Passing null cons forces the rank/point-only branch of makeScore, and source is fixed to
   * "poi".
   */
  public Suggest(String id, Set<String> include, Set<String> exclude, String name, Double rank,
      Double point, List<RoadAddress> roadAddresses, List<ParcelAddress> parcelAddresses,
      Category category, KthCategory kthCategory, POIGSLocation location) {
    this.id = id;
    this.source = new HashSet<>();
    this.source.add("poi");
    this.include = include;
    this.exclude = exclude;
    setName(name);
    this.rank = rank;
    this.point = point;
    this.score = makeScore(null, rank, point, 0.0);
    this.roadAddresses = roadAddresses;
    this.parcelAddresses = parcelAddresses;
    this.category = category;
    this.kthCategory = kthCategory;
    this.location = location;
  }

  /**
   * Requires a non-null name, since replaceAll is called on it; for example "A B" yields
   * name_escaped "AB".
   */
  public void setName(String name) {
    this.name = name;

    this.name_jamo = JamoUtil.getJamo(name.replaceAll(" ", ""));
    this.name_chosung = ChosungUtil.getChosung(name.replaceAll(" ", ""), true);
    this.name_escaped = name.replaceAll(" ", "");
  }

  public static Double makeScore(SuggestCons cons, Double rank, Double point, Double hit) {
    double score = 0.0;
    // The hit score needs suggestC plus positive suggestMax and suggestX. Because the checks
    // negate a greater-than test, NaN values also land in this branch.
    if (cons == null || cons.getSuggestC() == null || !(cons.getSuggestMax() > 0.0)
        || !(cons.getSuggestX() > 0.0)) {
      try {
        // The rank/point score is ln(1 + rank/5000) + min(0.8, ln(1 + point/100)), with each
        // division rounded half-up to 10 places. Rank 5000 and point 100 give 0.693 + 0.693 =
        // 1.386.
        score = new BigDecimal(Math.log(new BigDecimal(1)
            .add(new BigDecimal(rank).divide(new BigDecimal(5000), 10, BigDecimal.ROUND_HALF_UP))
            .doubleValue()))
            .add(new BigDecimal(Math.min(0.8, Math.log(new BigDecimal(1)
                .add(new BigDecimal(point).divide(new BigDecimal(100), 10, BigDecimal.ROUND_HALF_UP))
                .doubleValue()))))
            .doubleValue();
      } catch (NumberFormatException e) {
        // new BigDecimal(double) throws NumberFormatException for NaN or infinite values; the
        // score then stays 0 and the inputs are logged.
        score = 0;
        BigDecimal bd = null;
        if (cons != null && cons.getSuggestC() != null) {
          bd = cons.getSuggestC();
        }
        log.info("cons, rank, point, hit >> cons.suggestc value: " + bd + ",rank:" + rank
            + ",point:" + point + ",hit:" + hit);
        log.error(e.getMessage());

      }
    } else {
      double rankPoint = new BigDecimal(Math.log(new BigDecimal(1)
          .add(new BigDecimal(rank).divide(new BigDecimal(5000), 10, BigDecimal.ROUND_HALF_UP))
          .doubleValue()))
          .add(new BigDecimal(Math.min(0.8, Math.log(new BigDecimal(1)
              .add(new BigDecimal(point).divide(new BigDecimal(100), 10, BigDecimal.ROUND_HALF_UP))
              .doubleValue()))))
          .doubleValue();

      double keywordPoint = 0.0;
      // Below the suggestX threshold the hit score is ln(1 + hit/suggestC); for example, hit 100
      // with suggestC 100 gives ln 2 ≈ 0.693.
      if (hit < cons.getSuggestX()) {
        keywordPoint = Math.log(new BigDecimal(1)
            .add(new BigDecimal(hit).divide(cons.getSuggestC(), 10, BigDecimal.ROUND_HALF_UP))
            .doubleValue());
      } else {
        // At or above the threshold, the constant 3.840706 is added to ln(1 + hit/(suggestMax ×
        // 100)); suggestMax 1000 and hit 100000 give 3.840706 + ln 2 ≈ 4.534.
        keywordPoint = 3.840706 + Math.log(new BigDecimal(1)
            .add(new BigDecimal(hit).divide(new BigDecimal(cons.getSuggestMax())
                .multiply(new BigDecimal(100)), 10, BigDecimal.ROUND_HALF_UP))
            .doubleValue());
      }

      // Keeps whichever of the two scores is larger, so a strong hit count can outweigh a weak
      // rank and the reverse.
      if (rankPoint > keywordPoint) {
        score = rankPoint;
      } else {
        score = keywordPoint;
      }
    }
    return score;
  }

}
