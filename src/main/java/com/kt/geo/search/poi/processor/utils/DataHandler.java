/*
 * Builds a date-specific, file-backed map of enriched POI records from the data files in one
 * directory. The constructor opens or reuses the POI map and reads the custom order-keyword
 * resource. entireLoad fills the category, keyword, tag and charger maps in turn, then fills the
 * phone, extension and relationship maps on worker threads. Unless an existing non-empty POI map
 * is reused, it also loads spot points, fills the alias map and a temporary raw POI map on more
 * threads, and polls until every thread has ended. It then enriches each raw POI from those shared
 * maps and stores it in poiMap. Callers construct the handler, call entireLoad once, read results
 * through the getters, then call close.
 */
package com.kt.geo.search.poi.processor.utils;

import com.kt.geo.search.common.elements.extension.Extension;
import com.kt.geo.search.common.util.SearchUtil;
import com.kt.geo.search.poi.processor.poi.MapBuilder;
import com.kt.geo.search.poi.processor.poi.POI;
import com.kt.geo.search.poi.processor.poi.POIParser;
import com.kt.geo.search.poi.processor.poi.SimplePOI;
import com.kt.geo.search.poi.processor.poi.alias.Alias;
import com.kt.geo.search.poi.processor.poi.alias.AliasParser;
import com.kt.geo.search.poi.processor.poi.category.Category;
import com.kt.geo.search.poi.processor.poi.charger.Charger;
import com.kt.geo.search.poi.processor.poi.extension.ExtensionParser;
import com.kt.geo.search.poi.processor.poi.relationship.Relationship;
import com.kt.geo.search.poi.processor.poi.suggest.SPOI;
import com.kt.geo.search.poi.processor.poi.suggest.Suggest;
import com.kt.geo.search.poi.processor.poi.tag.Tag;
import com.kt.geo.search.poi.processor.poi.tel.Tel;
import com.kt.geo.search.poi.processor.poi.tel.TelParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.clapper.util.misc.FileHashMap;
import org.clapper.util.misc.ObjectExistsException;
import org.clapper.util.misc.VersionMismatchException;

/**
 * Owns every lookup map built for one directory and date; the worker threads started in entireLoad
 * write into these fields, and the merge loop reads them only after all threads have ended.
 */
public class DataHandler {
    private static final Logger log = LogManager.getLogger(DataHandler.class);

    /**
     * Category codes to Category, filled first so the POI-building thread can read it.
     */
    private final Map<String, Category> categoryMap;
    /**
     * Final, enriched POIs keyed by POI id; always a FileHashMap, so its contents live in files
     * named from directoryPath and dateString.
     */
    private final Map<String, POI> poiMap;
    private final Map<String, Extension> extensionMap;
    private final Map<String, Alias> aliasMap;
    private final Map<String, Tel> telMap;
    /**
     * Relationships keyed by a POI refId; children holds the relationships read from that POI's
     * side, and getToId gives the other POI's raw id.
     */
    private final Map<String, List<Relationship>> children;
    private final Map<String, List<Relationship>> parents;
    private final Map<String, Tag> ocspTagMap;
    private final Map<String, Tag> giopTagMap;
    private final Map<String, Tag> gisTagMap;
    /**
     * Category key to the set of tags from the matching tag table; the three category-and-tag maps
     * are built from their tag maps and passed together into buildPoiMap.
     */
    private final Map<String, Set<Tag>> categoryAndOCSPTagMap;
    private final Map<String, Set<Tag>> categoryAndGIOPTagMap;
    private final Map<String, Set<Tag>> categoryAndGISTagMap;
    private final Map<String, Set<Charger>> chargerMap;
    /**
     * Spot score per id from the spot-point CSV; only strictly positive values are kept.
     */
    private final Map<String, Double> spotPoint;
    private final Map<String, SPOI> spoiMap;
    private final MapBuilder<String, POI> poiMapBuilder;
    private final MapBuilder<String, Extension> extensionMapBuilder;
    private final MapBuilder<String, Alias> aliasMapBuilder;
    private final MapBuilder<Map<String, String>, Tel> telMapBuilder;
    private final Map<String, Suggest> keywordMap;
    /**
     * Refid to order keyword read from a classpath resource; null when the resource yields no
     * entries.
     */
    private final Map<String, String> customOrderKeywordsMap;

    private final String directoryPath;
    private final String dateString;
    /**
     * Passed to POIParser to change how raw POI lines are parsed.
     */
    private boolean testMode = false;
    /**
     * When true and the reopened POI map is non-empty, entireLoad skips POI generation and keeps
     * the stored POIs.
     */
    private boolean reUseIndexValueResource = false;

    /**
     * Every map except poiMap starts as an empty in-memory HashMap; poiMap is a FileHashMap at
     * directoryPath/poi_<dateString>, opened with flag 0 when reusing and with the single-argument
     * constructor otherwise.
     */
    public DataHandler(final String directoryPath, final String dateString, boolean testMode, boolean reUseIndexValueResource)
            throws IOException, ObjectExistsException, VersionMismatchException, ClassNotFoundException {
        this.directoryPath = directoryPath;
        this.dateString = dateString;
        categoryMap = new HashMap<>();
        keywordMap = new HashMap<>();
        if (reUseIndexValueResource) {
            poiMap = new FileHashMap<>(directoryPath + "/poi_" + dateString, 0);
        } else {
            log.info("directoryPath: {}", directoryPath);
            poiMap = new FileHashMap<>(directoryPath + "/poi_" + dateString);
        }
        extensionMap = new HashMap<>();
        aliasMap = new HashMap<>();
        telMap = new HashMap<>();
        children = new HashMap<>();
        parents = new HashMap<>();
        ocspTagMap = new HashMap<>();
        giopTagMap = new HashMap<>();
        gisTagMap = new HashMap<>();
        categoryAndOCSPTagMap = new HashMap<>();
        categoryAndGIOPTagMap = new HashMap<>();
        categoryAndGISTagMap = new HashMap<>();
        chargerMap = new HashMap<>();
        poiMapBuilder = new MapBuilder<>();
        extensionMapBuilder = new MapBuilder<>();
        aliasMapBuilder = new MapBuilder<>();
        telMapBuilder = new MapBuilder<>();
        spotPoint = new HashMap<>();
        spoiMap = new HashMap<>();

        this.testMode = testMode;
        this.reUseIndexValueResource = reUseIndexValueResource;
        // Read once per instance; may be null, which the alias step in entireLoad checks before
        // use.
        this.customOrderKeywordsMap = getCustomOrderKeywords();
    }

    /**
     * Reads customOrderTable.list from the context class loader, one "key:value" pair per line,
     * and returns null instead of an empty map.
     */
    private static Map<String, String> getCustomOrderKeywords() {
        Map<String, String> map = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                Thread.currentThread().getContextClassLoader().getResourceAsStream("customOrderTable.list")))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Lines without a colon and lines starting with # are ignored; for "123:abc" the
                // map gets key "123" and value "abc".
                if (StringUtils.contains(line, ":") && !StringUtils.startsWith(line, "#")) {
                    // split cuts at every colon, so any fields after the second are dropped.
                    String[] r = line.split(":");
                    map.put(r[0], r[1]);
                }
            }
        } catch (IOException ignored) {
        }
        if (map.isEmpty()) {
            return null;
        }
        return map;
    }

    /**
     * Convenience form with test mode and index reuse both off, so a fresh POI map is generated.
     */
    public DataHandler(final String directoryPath, final String dateString)
            throws IOException, ObjectExistsException, VersionMismatchException, ClassNotFoundException {
        this(directoryPath, dateString, false, false);
    }

    /**
     * Set by entireLoad from MapBuilder.buildKeyword and null before that call.
     */
    SuggestCons cons;

    /**
     * Runs the whole load. The maps built synchronously before the first thread is started
     * (categories, keywords, tags, tag categories, chargers) are complete when the POI thread
     * reads them, and the threads' maps are read only after the wait loop. Call it once per
     * instance; the maps are filled in place.
     */
    public void entireLoad() throws IOException {
        BufferedReader spotPointReader = null;
        // Raw parsed POIs before enrichment; the path is not prefixed with directoryPath, so a
        // relative working-directory path is used, and the map is closed in the finally block.
        FileHashMap<String, POI> tempPoiMap = new FileHashMap<>("temp_poi_" + dateString);
        try {
            MapBuilder.buildCategory(categoryMap, dateString, directoryPath);
            // Also fills keywordMap and keeps the returned SuggestCons for getCons.
            cons = MapBuilder.buildKeyword(keywordMap, dateString, directoryPath);
            MapBuilder.buildTagList(ocspTagMap, "OTI", "txt", dateString, directoryPath);
            MapBuilder.buildTagList(giopTagMap, "GTI", "csv", dateString, directoryPath);
            MapBuilder.buildTagList(gisTagMap, "TI", "txt", dateString, directoryPath);
            // Each tag-category map is built from the tag map filled just above, so these calls
            // must follow the three buildTagList calls.
            MapBuilder.buildTagCategoryList(categoryAndOCSPTagMap, ocspTagMap, "OTC", "txt", dateString, directoryPath);
            MapBuilder.buildTagCategoryList(categoryAndGIOPTagMap, giopTagMap, "GTC", "csv", dateString, directoryPath);
            MapBuilder.buildTagCategoryList(categoryAndGISTagMap, gisTagMap, "TC", "txt", dateString, directoryPath);
            MapBuilder.buildChargers(chargerMap, "EC", dateString, directoryPath);

            // Collects every started worker thread so the wait loops can tell when all have ended.
            List<Thread> threads = new ArrayList<>();

            Thread telThread = new Thread(() ->
                    telMapBuilder.buildMap(telMap, new TelParser(), Tel.class, "RT", dateString, directoryPath)
            );
            telThread.start();
            threads.add(telThread);

            Thread extensionThread = new Thread(() ->
                    extensionMapBuilder.buildMap(extensionMap, new ExtensionParser(), Extension.class, "PA", dateString, directoryPath)
            );
            extensionThread.start();
            threads.add(extensionThread);
            Thread relationshipThread = new Thread(() ->
                    MapBuilder.buildRelationship(children, parents, dateString, directoryPath)
            );
            relationshipThread.start();
            threads.add(relationshipThread);

            // Reuse path: the stored POIs are kept and only the phone, extension and relationship
            // threads are waited for; the spot points and the alias map stay empty here.
            if (reUseIndexValueResource && poiMap != null && poiMap.size() > 0) {
                log.info("Already exists value/index files generated fr {}/{}, skip POI generate, waiting for other thread", directoryPath, dateString);
                Set<Thread> doneThread = new HashSet<Thread>();
                // Polls once a second per live thread; doneThread is a set, so a thread seen dead
                // twice counts once, and the loop ends when every started thread has been seen
                // dead.
                do {
                    for (Thread t : threads) {
                        if (!t.isAlive()) {
                            doneThread.add(t);
                        } else {
                            Thread.sleep(1000);
                        }
                    }
                } while (doneThread.size() != threads.size());
            } else {
                // Spot-point CSV for this date, read as EUC-KR, while the phone, extension and
                // relationship threads are already running.
                File spotPointFile = new File(directoryPath + "/" + "AMPOI_SPOTPOINT_" + dateString + ".csv");
                spotPointReader = new BufferedReader(new InputStreamReader(new FileInputStream(spotPointFile), Charset.forName("euc-kr")));
                int lineCount = 0;
                String line;
                while ((line = spotPointReader.readLine()) != null) {
                    lineCount++;
                    // The first line is a header and is skipped.
                    if (lineCount > 1) {
                        String[] lineCut = line.split(",");
                        // Only lines with exactly two comma fields, id and score, are used; for
                        // example "A1,2.5" stores 2.5 under A1, while "A1,0" is dropped by the
                        // positive check below.
                        if (lineCut.length == 2) {
                            try {
                                Double point = Double.valueOf(lineCut[1]);
                                if (point > 0) {
                                    spotPoint.put(lineCut[0], point);
                                }
                            } catch (NumberFormatException e) {
                                log.warn("line: {} is invalid number format", line);
                            }
                        } else {
                            log.warn("line: {} is wrong..", line);
                        }
                    }
                }
                spotPointReader.close();

                log.info("Loaded SPOT point, count:{}", spotPoint.size());

                // The alias map is filled in parallel but is read only after the wait loop, in the
                // merge step below.
                Thread aliasThread = new Thread(() ->
                        aliasMapBuilder.buildMap(aliasMap, new AliasParser(), Alias.class, "AL", dateString, directoryPath)
                );
                aliasThread.start();
                threads.add(aliasThread);

                // Builds the raw POI map from the PM file; spotPoint must be fully read first,
                // which is why this thread starts only after the CSV loop.
                Thread masterThread = new Thread(() -> poiMapBuilder.buildPoiMap(tempPoiMap, new POIParser(testMode),
                        "PM", spotPoint, spoiMap, categoryMap, categoryAndOCSPTagMap, categoryAndGIOPTagMap, categoryAndGISTagMap,
                        dateString, directoryPath
                ));
                masterThread.start();
                threads.add(masterThread);

                // Same polling wait as the reuse path, now also covering the alias and POI
                // threads; the merge below needs every map complete.
                Set<Thread> doneThread = new HashSet<Thread>();
                do {
                    for (Thread t : threads) {
                        if (!t.isAlive()) {
                            doneThread.add(t);
                        } else {
                            Thread.sleep(1000);
                        }
                    }
                } while (doneThread.size() != threads.size());

                // lineCount is reused here as a count of processed POIs for progress logging.
                lineCount = 0;
                log.info("start organizing objects");
                // Enriches each raw POI in turn and writes it to poiMap; the steps below change
                // only this POI object, apart from the name-and-rank copies made for its children.
                for (POI poi : tempPoiMap.values()) {
                    lineCount++;
                    // Related POIs are found through the relationship maps by this POI's refId.
                    if (children.containsKey(poi.getRefId())) {
                        List<SimplePOI> childrenPOI = new ArrayList<>();
                        for (Relationship child : children.get(poi.getRefId())) {
                            // The related raw id is turned into a name-based (MD5) UUID from its
                            // default-charset bytes; a child is found only if tempPoiMap is keyed
                            // by the same derived id.
                            String childId = UUID.nameUUIDFromBytes(child.getToId().getBytes()).toString();
                            if (tempPoiMap.containsKey(childId)) {
                                // A SimplePOI copy is built for the child, so the rank and type
                                // set below go on that copy.
                                SimplePOI simplePOI = new SimplePOI(tempPoiMap.get(childId));
                                if (!simplePOI.getName().contains(poi.getName())) {
                                    simplePOI.setName(simplePOI.getName());
                                }
                                // Children without a category are logged and left out of the list.
                                if (simplePOI.getCategory() != null) {
                                    String middleCode = simplePOI.getCategory().getMiddleCode();
                                    String subCode = simplePOI.getCategory().getSubCode();

                                    // children usable as navigation targets (entrances, gates, ...) are ranked below their parent
                                    if (poi.getCategory() != null && (poi.getCategory().getSubCode().equals("150101") || poi.getCategory().getSubCode().equals("150102"))) {
                                        // Under a parent with one of those two sub codes, only
                                        // 220106 children whose names contain one of the four
                                        // listed name fragments are kept, ranked one below the
                                        // parent; every other 220106 child is skipped by the
                                        // continue.
                                        if (subCode.equals("220106")) {
                                            if (simplePOI.getName().contains("입국") || simplePOI.getName().contains("출국") || simplePOI.getName().contains("입구") || simplePOI.getName().contains("출구")) {
                                                simplePOI.setNaviRank(poi.getRank() - 1);
                                                simplePOI.setType("navi");
                                                childrenPOI.add(simplePOI);
                                            }
                                            // Skips the rest of this child's handling, so a 220106
                                            // child that fails the name test is never added;
                                            // children with other sub codes fall through and are
                                            // not added under these two parents either.
                                            continue;
                                        }
                                    } else if (subCode.equals("060401")) {
                                        // For example, a parent of rank 100 gives this child
                                        // naviRank 95; the branches below differ only in the
                                        // condition and the offset, from 1 to 8 below the parent.
                                        simplePOI.setNaviRank(poi.getRank() - 5);
                                        simplePOI.setType("navi");
                                        childrenPOI.add(simplePOI);
                                    } else if (middleCode.equals("1506")) {
                                        simplePOI.setNaviRank(poi.getRank() - 1);
                                        simplePOI.setType("navi");
                                        childrenPOI.add(simplePOI);
                                    } else if (subCode.equals("091903") || subCode.equals("091904")) {
                                        simplePOI.setNaviRank(poi.getRank() - 2);
                                        simplePOI.setType("navi");
                                        childrenPOI.add(simplePOI);
                                    } else if ((subCode.equals("030106") || subCode.equals("220105")) && simplePOI.getName().contains("응급")) {
                                        simplePOI.setNaviRank(poi.getRank() - 3);
                                        simplePOI.setType("navi");
                                        childrenPOI.add(simplePOI);
                                    } else if (middleCode.equals("1603") || subCode.equals("220112")) {
                                        simplePOI.setNaviRank(poi.getRank() - 4);
                                        simplePOI.setType("navi");
                                        childrenPOI.add(simplePOI);
                                    } else if (subCode.equals("220109") || subCode.equals("220110") ||
                                            subCode.equals("220111") || subCode.equals("220113") || subCode.equals("220114") || subCode.equals("220115") ||
                                            (middleCode.equals("2201") && (simplePOI.getName().contains("정문") || simplePOI.getName().contains("후문") || simplePOI.getName().contains("서문") || simplePOI.getName().contains("북문") || simplePOI.getName().contains("동문") || simplePOI.getName().contains("남문") || simplePOI.getName().contains("입구") || simplePOI.getName().contains("출구") || simplePOI.getName().contains("출입구")))
                                    ) {
                                        // The first branch whose condition matches wins, so a
                                        // child matched here never reaches the later branches.
                                        simplePOI.setNaviRank(poi.getRank() - 5);
                                        simplePOI.setType("navi");
                                        childrenPOI.add(simplePOI);
                                    } else if ((subCode.equals("220109") || subCode.equals("220110") ||
                                            subCode.equals("220111") || subCode.equals("220113") || subCode.equals("220114") || subCode.equals("220115") ||
                                            subCode.equals("240304"))) {
                                        simplePOI.setNaviRank(poi.getRank() - 5);
                                        simplePOI.setType("navi");
                                        childrenPOI.add(simplePOI);
                                    } else if (subCode.equals("220105") && (simplePOI.getName().contains("본관") || simplePOI.getName().contains("신관") || simplePOI.getName().contains("별관") || simplePOI.getName().contains("건강") || simplePOI.getName().contains("센터"))) {
                                        simplePOI.setNaviRank(poi.getRank() - 5);
                                        simplePOI.setType("navi");
                                        childrenPOI.add(simplePOI);
                                    } else if (subCode.equals("220108")) {
                                        simplePOI.setNaviRank(poi.getRank() - 6);
                                        simplePOI.setType("navi");
                                        childrenPOI.add(simplePOI);
                                    } else if (subCode.equals("160207")) {
                                        simplePOI.setNaviRank(poi.getRank() - 7);
                                        simplePOI.setType("navi");
                                        childrenPOI.add(simplePOI);
                                    } else if (subCode.equals("140407") && simplePOI.getName().contains("방면")) {
                                        simplePOI.setNaviRank(poi.getRank() - 8);
                                        simplePOI.setType("navi");
                                        childrenPOI.add(simplePOI);
                                    } else {
                                        // Unmatched children are kept with type "normal" and no
                                        // naviRank set here.
                                        simplePOI.setType("normal");
                                        childrenPOI.add(simplePOI);
                                    }
                                } else {
                                    log.warn("this poi({}) has no category", simplePOI.getRefId());
                                }
                            }
                        }
                        // Set only when the POI has an entry in children, even if no child
                        // resolved; then the list is empty.
                        poi.setChildren(childrenPOI);
                    }
                    // Parents are resolved the same way as children, and only ids present in
                    // tempPoiMap are kept.
                    if (parents.containsKey(poi.getRefId())) {
                        List<String> parentsPOIIds = new ArrayList<>();
                        for (Relationship parent : parents.get(poi.getRefId())) {
                            String parentId = UUID.nameUUIDFromBytes(parent.getToId().getBytes()).toString();
                            if (tempPoiMap.containsKey(parentId)) {
                                parentsPOIIds.add(parentId);
                            }
                        }
                        // Renaming needs exactly one resolved parent; with zero or several parents
                        // the name is left unchanged.
                        if (parentsPOIIds.size() == 1) {
                            POI parentPOI = tempPoiMap.get(parentsPOIIds.get(0));
                            // Prefixes the parent's name unless the name equals the single
                            // excluded literal or already contains it; for example parent "P" and
                            // child "Gate" give "P Gate".
                            if (!"광화문".equals(poi.getName()) && !poi.getName().contains(parentPOI.getName())) {
                                poi.setName(parentPOI.getName() + " " + poi.getName());
                            }
                        }
                        poi.setParents(parentsPOIIds);
                    }
                    // Adds name combinations as search keywords; with name "A", branch "B" and
                    // sub-name "S" the keywords added are "AB", "A B", "AS", "A S", "ASB" and "A S
                    // B".
                    if (StringUtils.isNotEmpty(poi.getBranch()) || StringUtils.isNotEmpty(poi.getSubName())) {
                        if (StringUtils.isNotEmpty(poi.getBranch())) {
                            poi.getSearchKeywords().add(poi.getName() + poi.getBranch());
                            poi.getSearchKeywords().add(poi.getName() + " " + poi.getBranch());
                        }
                        if (StringUtils.isNotEmpty(poi.getSubName())) {
                            poi.getSearchKeywords().add(poi.getName() + poi.getSubName());
                            poi.getSearchKeywords().add(poi.getName() + " " + poi.getSubName());
                        }
                        if (StringUtils.isNotEmpty(poi.getBranch()) && StringUtils.isNotEmpty(poi.getSubName())) {
                            poi.getSearchKeywords().add(poi.getName() + poi.getSubName() + poi.getBranch());
                            poi.getSearchKeywords().add(poi.getName() + " " + poi.getSubName() + " " + poi.getBranch());
                        }
                    }
                    // Alias handling uses the map filled by the alias thread; on the reuse path
                    // this loop is not reached at all.
                    if (aliasMap.containsKey(poi.getRefId())) {
                        poi.setAlias(aliasMap.get(poi.getRefId()));
                        Alias alias = poi.getAlias();
                        // Each non-empty normal alias adds keywords and may set the order keyword;
                        // a later accepted alias overwrites an earlier one.
                        for (String ali : alias.getNormal()) {
                            if (StringUtils.isNotEmpty(ali)) {
                                // The three fixed refIds get extra literal keywords; they are
                                // added once per non-empty alias, not once per POI.
                                if ("7282328".equals(poi.getRefId())) {
                                    poi.getSearchKeywords().add("서울대부속병원");
                                    poi.getSearchKeywords().add("서울대병원");
                                }
                                if ("16786113".equals(poi.getRefId())) {
                                    poi.getSearchKeywords().add("경기교육청");
                                    poi.getSearchKeywords().add("경기도교육청");
                                }
                                if ("11298922".equals(poi.getRefId())) {
                                    poi.getSearchKeywords().add("mbc");
                                    poi.getSearchKeywords().add("엠비씨");
                                }
                                // An alias ending with the marker suffix adds both its lowercase
                                // form and the form with the marker removed; other aliases add
                                // only the lowercase form.
                                if (ali.endsWith("(구)")) {
                                    poi.getSearchKeywords().add(ali.toLowerCase());
                                    poi.getSearchKeywords().add(ali.replace("(구)", ""));
                                } else {
                                    poi.getSearchKeywords().add(ali.toLowerCase());
                                }

                                if (SearchUtil.acceptOrderKeyword(ali)) {
                                    poi.setOrderKeyword(SearchUtil.makeOrderKeyword(ali));
                                }
                                // Checked after the alias-derived value on each pass, so an
                                // accepted custom keyword for this refId always ends up as the
                                // order keyword.
                                if (customOrderKeywordsMap != null && customOrderKeywordsMap.containsKey(poi.getRefId()) && SearchUtil.acceptOrderKeyword(customOrderKeywordsMap.get(poi.getRefId()))) {
                                    poi.setOrderKeyword(customOrderKeywordsMap.get(poi.getRefId()));
                                }
                            }
                        }
                    }
                    // The extension entry also decides the POI's collectors and may set a
                    // permission or restaurant info.
                    if (extensionMap.containsKey(poi.getRefId())) {
                        poi.setExtension(extensionMap.get(poi.getRefId()));
                        // A present collector becomes the only member of the collector set; a
                        // missing extension or collector falls to the else branch, which sets a
                        // single default collector.
                        if (poi.getExtension() != null && poi.getExtension().getCollector() != null) {
                            Set<String> collectors = new HashSet<>();
                            collectors.add(poi.getExtension().getCollector());
                            poi.setCollectors(collectors);
                            // Two specific collector names map to fixed permission strings; the
                            // third collector name instead turns its rank and URL into restaurant
                            // info.
                            if (poi.getExtension().getCollector() != null && poi.getExtension().getCollector().equals("한국석유공사")) {
                                poi.setPermission("opinet");
                            } else if (poi.getExtension().getCollector() != null && poi.getExtension().getCollector().equals("파킹클라우드")) {
                                poi.setPermission("parkingcloud");
                            } else if (poi.getExtension().getCollector().equals("망고플레이트") && (poi.getExtension().getMpRank() != null || poi.getExtension().getMpUrl() != null)) {
                                // Builds {"mp": {"rank", "url", "source"}}; when the rank is
                                // absent it defaults to 0, and the url key is added only when a
                                // URL exists.
                                Map mp = new HashMap();
                                if (poi.getExtension().getMpRank() != null) {
                                    mp.put("rank", poi.getExtension().getMpRank());
                                } else {
                                    mp.put("rank", 0);
                                }
                                if (poi.getExtension().getMpUrl() != null) {
                                    mp.put("url", poi.getExtension().getMpUrl());
                                }
                                mp.put("source", "망고플레이트");
                                Map map = new HashMap();
                                map.put("mp", mp);
                                poi.getExtension().setRestaurantInfo(map);
                                // The rank and URL are cleared after being copied, so they remain
                                // only inside the restaurant info.
                                poi.getExtension().setMpRank(null);
                                poi.getExtension().setMpUrl(null);
                            }
                        } else {
                            Set<String> collector = new HashSet<>();
                            collector.add("mappers");
                            poi.setCollectors(collector);
                        }
                        if (poi.getExtension() != null && StringUtils.isNotEmpty(poi.getExtension().getHolidays())) {
                            Set<String> newHolidays = new HashSet<>();
                            // Each comma-separated holiday of exactly eight characters is reshaped
                            // 4-2-2, so "abcdefgh" becomes "abcd-ef-gh"; entries of any other
                            // length are dropped.
                            String[] splits = poi.getExtension().getHolidays().split(",");
                            for (String _split : splits) {
                                if (_split.length() == 8) {
                                    StringBuffer sb = new StringBuffer(_split.substring(0, 4));
                                    sb.append("-");
                                    sb.append(_split.substring(4, 6));
                                    sb.append("-");
                                    sb.append(_split.substring(6));
                                    newHolidays.add(sb.toString());
                                }
                            }
                            // The holiday set is replaced only when at least one entry was
                            // reformatted.
                            if (!newHolidays.isEmpty()) {
                                poi.getExtension().setHolidaysSet(newHolidays);
                            }
                        }
                    }

                    // Requires at least ten characters; the flag is true when the characters at
                    // index 1 and 3 are both '1', so "0101000000" gives true and "0001000000"
                    // gives false.
                    if (poi.getSvcFlag() != null && poi.getSvcFlag().length() > 9) {
                        String svcFlag = poi.getSvcFlag();
                        if (String.valueOf(svcFlag.charAt(1)).equals("1") && String.valueOf(svcFlag.charAt(3)).equals("1")) {
                            poi.setDuplication(true);
                        } else {
                            poi.setDuplication(false);
                        }
                    } else if (poi.getSvcFlag() != null) {
                        log.info("svc flag  not valid length: refid:" + poi.getRefId() + ", svc flage: " + poi.getSvcFlag());
                    } else {
                        log.info("svc flag  null: refid:" + poi.getRefId());
                    }
                    if (chargerMap.containsKey(poi.getRefId())) {
                        poi.setChargers(chargerMap.get(poi.getRefId()));
                    }

                    if (telMap.containsKey(poi.getRefId())) {
                        // The POI gets the result of Tel.copy, so filling in the representative
                        // number below changes that result and not the entry in telMap.
                        Tel tel = Tel.copy(telMap.get(poi.getRefId()));
                        // With no representative number, the first normal number is used, then the
                        // first fax number, and otherwise an empty list.
                        if (CollectionUtils.isEmpty(tel.getRepresentation())) {
                            if (CollectionUtils.isNotEmpty(tel.getNormal())) {
                                tel.setRepresentation(Arrays.asList(tel.getNormal().get(0)));
                            } else if (CollectionUtils.isNotEmpty(tel.getFax())) {
                                tel.setRepresentation(Arrays.asList(tel.getFax().get(0)));
                            } else {
                                tel.setRepresentation(new ArrayList<>());
                            }
                        }
                        poi.setTel(tel);
                    }

                    // Called after all the keyword additions above, so its result can use every
                    // keyword added for this POI.
                    poi.deriveSearchKeywords();
                    // Keyed by getId, the same id space used for the child and parent lookups in
                    // tempPoiMap.
                    poiMap.put(poi.getId(), poi);

                    // Logs progress every 10,000 POIs.
                    if(lineCount % 10000 == 0) {
                        log.info("Passed->{}", lineCount);
                    }
                }
            }
        } catch (IOException e) {
            // Logged and rethrown, so callers see the failure after the finally block has closed
            // the temporary map.
            log.error(e.getMessage(), e);
            throw e;
        } catch (InterruptedException e) {
            // Interruption during a wait ends the load without rethrowing; only the message is
            // logged.
            log.error(e.getMessage());
        } finally {
            // Closes the temporary map and the spot point reader on every path, including after
            // errors.
            tempPoiMap.close();
            if (spotPointReader != null) {
                spotPointReader.close();
            }
        }
    }

    /**
     * Closes the extension, phone, alias and charger maps only when they are FileHashMap
     * instances, and leaves poiMap open for further reads.
     */
    public void closeWithoutPOIMap() {
        try {
            // The instanceof checks let in-memory maps pass untouched; an IOException is logged
            // and not rethrown.
            if (extensionMap != null && extensionMap instanceof FileHashMap) {
                ((FileHashMap<String, Extension>) extensionMap).close();
            }
            if (telMap != null && telMap instanceof FileHashMap) {
                ((FileHashMap<String, Tel>) telMap).close();
            }
            if (aliasMap != null && aliasMap instanceof FileHashMap) {
                ((FileHashMap<String, Alias>) aliasMap).close();
            }

            if (chargerMap != null && chargerMap instanceof FileHashMap) {
                ((FileHashMap<String, Set<Charger>>) chargerMap).close();
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Closes the other maps first, then poiMap; the constructor always makes poiMap a FileHashMap,
     * so the cast holds.
     */
    public void close() {
        closeWithoutPOIMap();
        try {
            if (poiMap != null) {
                ((FileHashMap<String, POI>) poiMap).close();
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    public Map<String, Category> getCategoryMap() {
        return categoryMap;
    }

    /**
     * Filled by entireLoad, or reopened from earlier files when reuse is on.
     */
    public Map<String, POI> getPoiMap() {
        return poiMap;
    }

    public Map<String, Extension> getExtensionMap() {
        return extensionMap;
    }

    public Map<String, Alias> getAliasMap() {
        return aliasMap;
    }

    public Map<String, Tel> getTelMap() {
        return telMap;
    }

    public Map<String, List<Relationship>> getChildren() {
        return children;
    }

    public Map<String, List<Relationship>> getParents() {
        return parents;
    }

    public Map<String, Tag> getOcspTagMap() {
        return ocspTagMap;
    }

    public Map<String, Tag> getGiopTagMap() {
        return giopTagMap;
    }

    public Map<String, Tag> getGisTagMap() {
        return gisTagMap;
    }

    public Map<String, Set<Tag>> getCategoryAndOCSPTagMap() {
        return categoryAndOCSPTagMap;
    }

    public Map<String, Set<Tag>> getCategoryAndGIOPTagMap() {
        return categoryAndGIOPTagMap;
    }

    public Map<String, Set<Tag>> getCategoryAndGISTagMap() {
        return categoryAndGISTagMap;
    }

    public Map<String, Set<Charger>> getChargerMap() {
        return chargerMap;
    }

    public Map<String, Double> getSpotPoint() {
        return spotPoint;
    }

    public Map<String, SPOI> getSpoiMap() {
        return spoiMap;
    }

    public MapBuilder<String, POI> getPoiMapBuilder() {
        return poiMapBuilder;
    }

    public MapBuilder<String, Extension> getExtensionMapBuilder() {
        return extensionMapBuilder;
    }

    public MapBuilder<String, Alias> getAliasMapBuilder() {
        return aliasMapBuilder;
    }

    public MapBuilder<Map<String, String>, Tel> getTelMapBuilder() {
        return telMapBuilder;
    }

    public Map<String, Suggest> getKeywordMap() {
        return keywordMap;
    }

    /**
     * May be null when the resource had no usable "key:value" lines.
     */
    public Map<String, String> getCustomOrderKeywordsMap() {
        return customOrderKeywordsMap;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public String getDateString() {
        return dateString;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isReUseIndexValueResource() {
        return reUseIndexValueResource;
    }

    /**
     * Null until entireLoad has run MapBuilder.buildKeyword.
     */
    public SuggestCons getCons() {
        return cons;
    }
}
