/*
 * Deduplicates loaded POIs, categories and suggest keywords into collections keyed by normalized
 * name, then records which names appear in two of those collections at once. entireLoad fixes the
 * order: keywords come first, because buildUniqPOI only adds a POI's search keywords that are
 * already in uniqKeywordMap; then POIs, then categories, then the three pairwise intersections.
 * When two POIs share a name, rank and point decide which id survives, but two gas stations may
 * keep both ids depending on their extension collectors. The static methods getPermission and
 * isGasPois classify POIs by gas-station and parking category codes read from DataGroup into the
 * static code sets.
 */
package com.kt.geo.search.poi.processor.poi;

import com.google.common.collect.Sets;
import com.kt.geo.search.common.elements.IHolder;
import com.kt.geo.search.common.elements.extension.Extension;
import com.kt.geo.search.common.security.DataGroup;
import com.kt.geo.search.poi.processor.poi.category.Category;
import com.kt.geo.search.poi.processor.poi.suggest.Permission;
import com.kt.geo.search.poi.processor.poi.suggest.Suggest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DupMapBuilder<T, V extends IHolder> {

    private static final Logger logger = LoggerFactory.getLogger(DupMapBuilder.class);

    /**
     * These sets are static and shared by every instance, and they only grow. The constructor,
     * getPermission and isGasPois fill them.
     */
    static Set<String> gasMiddleCodes = new HashSet<>();
    static Set<String> gasSubCodes = new HashSet<>();
    static Set<String> parkingMiddleCodes = new HashSet<>();
    static Set<String> parkingSubCodes = new HashSet<>();

    /**
     * Key is a lowercased POI name (name, sub-name and branch joined with no separator) or a
     * lowercased search keyword; value is the set of POI ids kept for that key, normally one, two
     * or more only for gas stations.
     */
    private final HashMap<String, Set<String>> uniqPoiMap;
    /**
     * Category sub-names after the normalization in buildUniqCategory; a set, so repeats are
     * ignored.
     */
    private final Set<String> uniqCategoryMap;
    /**
     * Keyword name mapped to the highest hit value seen for that name.
     */
    private final HashMap<String, Double> uniqKeywordMap;

    /**
     * Names that are both a category and a POI key; filled by buildPOICategoryMap.
     */
    private final Set<String> poiCategoryMap;
    /**
     * Names that are both a keyword and a POI key; filled by buildPOIKeywordMap.
     */
    private final Set<String> poiKeywordMap;
    /**
     * Names that are both a category and a keyword; filled by buildCategoryKeywordMap.
     */
    private final Set<String> categoryKeywordMap;

    private Double suggestC;
    private Double suggestMax;

    /**
     * Every new instance reloads the static code sets; because they are sets, the same codes are
     * not stored twice.
     */
    public DupMapBuilder() {

        // Gas Station, Parking Category
        loadCategoryCodes();

        this.uniqPoiMap = new HashMap<>();
        this.uniqCategoryMap = new HashSet<>();
        this.uniqKeywordMap = new HashMap<>();

        this.poiCategoryMap = new HashSet<>();
        this.poiKeywordMap = new HashSet<>();
        this.categoryKeywordMap = new HashSet<>();

    }

    /**
     * Call once after all resources are loaded; calling it again adds to the same collections,
     * since none of them is cleared.
     */
    protected void entireLoad(Map<String, POI> poiMap, Map<String, Extension> extensionMap, Map<String, Category> categoryMap, Map<String, Suggest> keywordMap) {

        // Unique POI, Category, Keyword Map을 구축하는 메소드입니다.
        buildUniqKeyword(keywordMap);
        buildUniqPOI(poiMap, extensionMap);
        buildUniqCategory(categoryMap);


        // POI - Category - Keyword 교집합를 구축하는 메소드
        logger.info("Start to build Intersection (POI, CATEGORY, KEYWORD)");

        // An intersection is built only when both of its inputs have entries; otherwise its target
        // set is left as it was.
        if(this.uniqPoiMap != null && !this.uniqPoiMap.isEmpty()
                && this.uniqCategoryMap != null && !this.uniqCategoryMap .isEmpty()) {
            this.buildPOICategoryMap(uniqPoiMap, uniqCategoryMap);
        }

        if(this.uniqKeywordMap != null && !this.uniqKeywordMap.isEmpty()
                && this.uniqCategoryMap != null && !this.uniqCategoryMap .isEmpty()) {
            this.buildCategoryKeywordMap(uniqCategoryMap, uniqKeywordMap);
        }

        if(this.uniqPoiMap != null && !this.uniqPoiMap.isEmpty()
                && this.uniqKeywordMap != null && !this.uniqKeywordMap.isEmpty()) {
            this.buildPOIKeywordMap(uniqPoiMap, uniqKeywordMap);
        }
    }

    /*
        @param
        :: 적재 되어 있는 POI, Keyword, Category Resource를 고유화 시킨 Map으로
           변환해주는 메소드입니다.
     */

    protected void buildUniqPOI(Map<String, POI> poiMap, Map<String, Extension> extensionMap) {
        // The counters are only logged: count counts new keys and gas-station duplicates, swap
        // counts replacements.
        int count = 0;
        int swap = 0;
        int gasDupcount = 0;

        for (POI poi : poiMap.values()) {

            // POIs with no category, no KTH category or no name are skipped, as are those whose
            // sub code is "150504".
            if (poi.getCategory() == null || "150504".equals(poi.getCategory().getSubCode())
                    || poi.getKthCategory() == null || poi.getName() == null) {
                continue;
            }

            // For example, name "Cafe" with branch "Seoul" and no sub-name gives the key
            // "cafeseoul" after lowercasing.
            StringBuilder poiName = new StringBuilder();

            poiName.append(poi.getName());
            if (poi.getSubName() != null) {
                poiName.append(poi.getSubName());
            }
            if (poi.getBranch() != null) {
                poiName.append(poi.getBranch());
            }

            // A set, so a search keyword equal to the combined name is handled only once.
            Set<String> nameSet = new HashSet<>();
            nameSet.add(poiName.toString().toLowerCase());

            // Only search keywords already present in uniqKeywordMap become extra keys, which is
            // why buildUniqKeyword has to run first; otherwise none are added.
            if (CollectionUtils.isNotEmpty(poi.getSearchKeywords())) {
                for (String searchkeyword : poi.getSearchKeywords()) {
                    String skInLowercase = StringUtils.lowerCase(searchkeyword);
                    if (uniqKeywordMap != null && skInLowercase != null && uniqKeywordMap.containsKey(skInLowercase)) {
                        nameSet.add(skInLowercase);
                    }
                }
            }

            for (String name : nameSet) {
                if (uniqPoiMap != null && uniqPoiMap.containsKey(name)) {
                    Set<String> ids = uniqPoiMap.get(name);
                    // The comparison runs only when exactly one id is stored; a name already
                    // holding two or more ids is left alone, so any later POI with that name is
                    // dropped.
                    if (ids != null && ids.size() == 1) {
                        for (String id : ids) {
                            POI _existedPoi = poiMap.get(id);
                            if (_existedPoi != null) {
                                // Extensions are looked up by each POI's refId, not by its id.
                                Extension _existExtension = extensionMap.get(_existedPoi.getRefId());
                                Extension _newExtension = extensionMap.get(poi.getRefId());
                                if (isGasPois(_existedPoi, poi)) {
                                    // Neither gas station has a known collector, so the rank rule
                                    // below decides which one is kept.
                                    if ((_existExtension == null || _existExtension.getCollector() == null)
                                            && (_newExtension == null || _newExtension.getCollector() == null)) {
                                        // The higher rank wins, and a tie goes to the higher
                                        // point. Existing rank 3 against new rank 5 replaces it.
                                        // Equal ranks with points 1.2 against 2.0 also replace it.
                                        // If the existing POI has no rank or point, or the new
                                        // one has no rank (or no point on a tie), it stays.
                                        if (_existedPoi.getRank() != null && _existedPoi.getPoint() != null && poi.getRank() != null) {
                                            if (_existedPoi.getRank() < poi.getRank()
                                                    || Objects.equals(_existedPoi.getRank(), poi.getRank()) && poi.getPoint() != null && _existedPoi.getPoint() < poi.getPoint()) {

                                                // ids is the same set object stored in the map, so
                                                // clearing it changes the map entry directly; the
                                                // put stores that same reference again.
                                                ids.clear();
                                                ids.add(poi.getId());
                                                uniqPoiMap.put(name, ids);
                                                swap++;
                                            }
                                        }
                                    } else if (_existExtension != null && _existExtension.getCollector() != null
                                            && _newExtension != null && _newExtension.getCollector() != null) {
                                        // Both collectors are known: different collectors keep
                                        // both ids, while an equal collector keeps only the
                                        // existing id.
                                        if (!_existExtension.getCollector().equals(_newExtension.getCollector())) {
                                            logger.info("gasstation duplicated. collector is not equlas.add both.");
                                            // Re-adding the existing id has no effect, since it is
                                            // already in the set.
                                            ids.add(poi.getId());
                                            ids.add(_existedPoi.getId());
                                            uniqPoiMap.put(name, ids);
                                            count++;
                                            gasDupcount++;
                                        }
                                    } else {
                                        // Exactly one of the two gas stations has a known
                                        // collector, so both ids are kept.
                                        ids.add(poi.getId());
                                        ids.add(_existedPoi.getId());
                                        uniqPoiMap.put(name, ids);
                                        count++;
                                        gasDupcount++;
                                    }
                                } else {
                                    // Same rule as for gas stations without collectors: existing
                                    // rank 2 against new rank 4 replaces it, and equal ranks with
                                    // points 3.0 against 3.5 also replace it.
                                    if (_existedPoi.getRank() != null && _existedPoi.getPoint() != null && poi.getRank() != null) {
                                        if (_existedPoi.getRank() < poi.getRank()
                                                || Objects.equals(_existedPoi.getRank(), poi.getRank()) && poi.getPoint() != null && _existedPoi.getPoint() < poi.getPoint()) {
                                            // 기존 POI RANK와 비교하여 교체 - 두개 중에서 하나만 등록
                                            ids.clear(); // 기존 POI 날림
                                            ids.add(poi.getId());
                                            uniqPoiMap.put(name, ids);
                                            swap++;
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // A fresh mutable set per name, so the clear and add calls above can change it
                    // in place.
                    uniqPoiMap.put(name, Sets.newHashSet(poi.getId()));
                    count++;
                }
            }
            // uniqPoiMap을 사용하는 경우 poiId를 확인해야함. poiMap의 Value 사용해야함.
        }
        logger.info("Count of POI: " + count);
        logger.info("Total swap count at POI : " + swap);
        logger.info("Total Gasstation Duplication count at POI : " + gasDupcount);
    }


    /**
     * @param :: 적재 되어 있는 POI, Keyword, Category Resource를 고유화 시킨 Map으로
     * 변환해주는 메소드입니다.
     */
    protected void buildUniqCategory(Map<String, Category> categoryMap) {
        int count = 0;
        int swap = 0;

        // Each category must have a sub-name, as the normalization calls methods on it directly.
        for (Category category : categoryMap.values()) {

            // Removes the fragments " 일반", " 기타", "~" and "본사", then every space, and lowercases
            // the rest; for example "Coffee Shop 기타" becomes "coffeeshop".
            String categoryName = category.getSubName()
                    .replace(" 일반", "")
                    .replace(" 기타", "")
                    .replace("~", "")
                    .replace("본사", "")
                    .replace(" ", "")
                    .toLowerCase();


            // Sub-names that normalize to exactly "n" are not stored.
            if (categoryName.equals("n")) {
                continue;
            }

            // Here swap counts repeated names only; the set is unchanged by them.
            if (uniqCategoryMap != null && uniqCategoryMap.contains(categoryName)) {
                swap++;
            } else {
                uniqCategoryMap.add(categoryName);
                count++;
            }
        }
        logger.info("Count of Category: " + count);
        logger.info("Total swap count at Category : " + swap);

    }

    /**
     * @param :: 적재 되어 있는 POI, Keyword, Category Resource를 고유화 시킨 Map으로
     * 변환해주는 메소드입니다.
     */
    protected void buildUniqKeyword(Map<String, Suggest> keywordMap) {
        int count = 0;
        int swap = 0;

        for (Suggest keyword : keywordMap.values()) {

            // Keywords without a hit value are not stored.
            if (keyword.getHit() == null) {
                continue;
            }

            // Names are stored exactly as given; buildUniqPOI looks search keywords up in
            // lowercase, so only entries stored in lowercase can match there.
            if (uniqKeywordMap != null && uniqKeywordMap.containsKey(keyword.getName())) {
                // Keeps the larger hit: 10 followed by 25 stores 25, while 25 followed by 10 keeps
                // 25.
                if (keyword.getHit() > uniqKeywordMap.get(keyword.getName())) {
                    uniqKeywordMap.put(keyword.getName(), keyword.getHit());
                    swap++;
                }
            } else {
                uniqKeywordMap.put(keyword.getName(), keyword.getHit());
                count++;

            }
        }
        logger.info("Count of Keyword: " + count);
        logger.info("Total swap count at Keyword : " + swap);
    }

    /**
     * @param :: 두개의 Map을 비교하고(어떠한 POI 항목이 입점된 Category 혹은 검색어 인지) 교집합을
     * 구하는 작업을 위한 Map입니다.
     */
    public void buildPOICategoryMap(HashMap<String, Set<String>> poiUniqMap, Set<String> categoryUniqMap) {
        // Walks the category names and keeps those that are also POI keys; results add to any
        // names already in poiCategoryMap.
        int count = 0;
        for (String categoryName : categoryUniqMap) {
            if (poiUniqMap.containsKey(categoryName)) {
                this.poiCategoryMap.add(categoryName);
                count++;
            }
        }

        logger.info("Count of POI & Category : " + count);
    }

    /**
     * @param :: 두개의 Map을 비교하고(어떠한 POI 항목이 입점된 Category 혹은 검색어 인지) 교집합을
     * 구하는 작업을 위한 Map입니다.
     */
    public void buildPOIKeywordMap(HashMap<String, Set<String>> poiUniqMap, HashMap<String, Double> keywordUniqMap) {
        // Walks the keyword names and keeps those that are also POI keys, matching on the exact
        // stored string.
        int count = 0;

        for (String keyword : keywordUniqMap.keySet()) {
            if (poiUniqMap.containsKey(keyword)) {
                this.poiKeywordMap.add(keyword);
                count++;
            }
        }
        logger.info("Count of POI & Keyword : " + count);
    }

    /**
     * @param :: 두개의 Map을 비교하고(어떠한 POI 항목이 입점된 Category 혹은 검색어 인지) 교집합을
     * 구하는 작업을 위한 Map입니다.
     */
    public void buildCategoryKeywordMap(Set<String> categoryUniqMap, HashMap<String, Double> keywordUniqMap) {
        // Walks the category names and keeps those that are also keyword names, matching on the
        // exact stored string.
        int count = 0;

        for (String categoryName : categoryUniqMap) {
            if (keywordUniqMap.containsKey(categoryName)) {
                this.categoryKeywordMap.add(categoryName);
                count++;
            }
        }
        logger.info("Count of POI & Category : " + count);
    }

    /**
     * Splits the gas-station and parking-place category lists from DataGroup by level into the
     * middle-code and sub-code sets; categories at any other level are ignored.
     */
    private static void loadCategoryCodes() {
        for(com.kt.geo.search.common.security.Category category : DataGroup.GasStation.getCategoryList()) {
            if(category.getLevel().equals(
                    com.kt.geo.search.common.security.Category.Level.Middle)) {
                gasMiddleCodes.add(category.getCode());
            }
            else if(category.getLevel().equals(
                    com.kt.geo.search.common.security.Category.Level.Sub)) {
                gasSubCodes.add(category.getCode());
            }
        }

        for(com.kt.geo.search.common.security.Category category : DataGroup.ParkingPlace.getCategoryList()) {
            if(category.getLevel().equals(
                    com.kt.geo.search.common.security.Category.Level.Middle)) {
                parkingMiddleCodes.add(category.getCode());
            }
            else if(category.getLevel().equals(
                    com.kt.geo.search.common.security.Category.Level.Sub)) {
                parkingSubCodes.add(category.getCode());
            }
        }
    }


    /**
     * Returns null when the POI lacks a category, middle code or sub code; otherwise returns
     * include and exclude tag sets chosen by whether the POI is a gas station, a parking place,
     * and who collected it.
     */
    public static Permission getPermission(POI poi) {
        Permission result = new Permission();
        Set<String> include = new HashSet<>();
        Set<String> exclude = new HashSet<>();
        // Loading here lets this static method work even when no instance has been built.
        loadCategoryCodes();

        if (poi.getCategory() == null || poi.getCategory().getMiddleCode() == null
                || poi.getCategory().getSubCode() == null) {
            return null;
        }
        if (gasMiddleCodes.contains(poi.getCategory().getMiddleCode())
                || gasSubCodes.contains(poi.getCategory().getSubCode())) {
            // A gas station from one specific collector is included under "opinet" and excluded
            // from "m"; every other gas station gets the reverse.
            if (poi.getExtension() != null && poi.getExtension().getCollector() != null && poi.getExtension().getCollector().equals("한국석유공사")) {
                include.add("opinet");
                exclude.add("m");
            } else {
                include.add("m");
                exclude.add("opinet");
            }
        } else {
            // Any POI that is neither a gas station nor a parking place, or has no extension or
            // collector, is included under "all" only.
            if (poi.getExtension() == null || poi.getExtension().getCollector() == null || (!parkingMiddleCodes.contains(poi.getCategory().getMiddleCode())
                    && !parkingSubCodes.contains(poi.getCategory().getSubCode()))) {
                include.add("all");
            } else {
                // A parking place from any other collector is included under both "parkingcloud"
                // and "m".
                if (poi.getExtension().getCollector() == null || !poi.getExtension().getCollector().equals("파킹클라우드")) {
                    include.add("parkingcloud");
                    include.add("m");
                } else {
                    // For the specific collector, a duplicated POI stays in both tags, while a
                    // non-duplicated one is excluded from "m".
                    if (poi.isDuplication()) {
                        include.add("parkingcloud");
                        include.add("m");
                    } else {
                        include.add("parkingcloud");
                        exclude.add("m");
                    }
                }
            }
        }

        result.setInclude(include);
        result.setExclude(exclude);

        return result;
    }

    /**
     * True only when both POIs are gas stations, each matched by its middle code or its sub code;
     * a null POI or any missing code gives false.
     */
    public static boolean isGasPois(POI poi1, POI poi2) {

        if (poi1 == null || poi2 == null) {
            return false;
        }
        // Loads the codes so the check also works before any instance has been built.
        loadCategoryCodes();
        if (poi1.getCategory() == null || poi1.getCategory().getMiddleCode() == null
                || poi1.getCategory().getSubCode() == null
                || poi2.getCategory() == null || poi2.getCategory().getMiddleCode() == null
                || poi2.getCategory().getSubCode() == null) {
            return false;
        }
        if ((gasMiddleCodes.contains(poi1.getCategory().getMiddleCode())
                || gasSubCodes.contains(poi1.getCategory().getSubCode()))
                && (gasMiddleCodes.contains(poi2.getCategory().getMiddleCode())
                || gasSubCodes.contains(poi2.getCategory().getSubCode()))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns the internal map itself, so changes made by a caller also change this builder's
     * data.
     */
    public HashMap<String, Set<String>> getUniqPoiMap() {
        return uniqPoiMap;
    }


    /**
     * Returns the internal set itself, not a copy.
     */
    public Set<String> getUniqCategoryMap() {
        return uniqCategoryMap;
    }

    public HashMap<String, Double> getUniqKeywordMap() {
        return uniqKeywordMap;
    }

    /**
     * Returns the internal set itself; it is filled only by buildPOICategoryMap.
     */
    public Set<String> getPoiCategoryMap() {
        return poiCategoryMap;
    }

    public Set<String> getPoiKeywordMap() {
        return poiKeywordMap;
    }

    public Set<String> getCategoryKeywordMap() {
        return categoryKeywordMap;
    }


    public Double getSuggestC() {
        return suggestC;
    }

    public Double getSuggestMax() {
        return suggestMax;
    }
}
