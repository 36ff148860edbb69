/*
 * Turns the POI, category and keyword data loaded by DataHandler into bulk update files, each
 * document written as an action line naming index, type and id, then a doc line with doc_as_upsert
 * set. parseDataFromKTH writes POI and autocomplete-POI documents in paired numbered files, can
 * add one-touch POI documents read from a pipe-delimited file, and then writes
 * autocomplete-keyword documents from the groups DupMapBuilder builds. Every writer rolls over to
 * a new numbered file after FILE_BUCKET_SIZE counted items, and each finished file is added, in
 * write order, to the returned list. The keyword stages share the class's static sets and remove
 * each name once written, so their order decides which stage a name lands in. makeTels flattens a
 * Tel's numbers into one list, and makeFileName puts a file number into a name pattern.
 */
package com.kt.geo.search.poi.processor.poi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.kt.geo.search.common.elements.extension.Extension;
import com.kt.geo.search.common.util.geoTranslator.TMLocation;
import com.kt.geo.search.poi.processor.poi.category.Category;
import com.kt.geo.search.poi.processor.poi.suggest.Permission;
import com.kt.geo.search.poi.processor.poi.suggest.Suggest;
import com.kt.geo.search.poi.processor.poi.suggest.address.ParcelAddress;
import com.kt.geo.search.poi.processor.poi.suggest.address.RoadAddress;
import com.kt.geo.search.poi.processor.poi.tel.Tel;
import com.kt.geo.search.poi.processor.utils.DataHandler;
import com.kt.geo.search.poi.processor.utils.SuggestCons;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.clapper.util.misc.ObjectExistsException;
import org.clapper.util.misc.VersionMismatchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static, and the static sets below hold state between the stages of
 * parseDataFromKTH and from one call to the next, so two calls must not overlap.
 */
public class Factory {

    private static final Logger logger = LoggerFactory.getLogger(Factory.class);


    /**
     * Number of counted items per output file before rollover. For example, 70000 POIs roll over
     * at 35000 and at 70000, and the files opened by the second rollover stay empty and are
     * deleted, so the poi and autocomplete-POI patterns each end with files 1 and 2.
     */
    private static int FILE_BUCKET_SIZE = 35000;

    /**
     * One shared mapper serialises every POI, Suggest and OneTouchPOI into the doc lines.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Name to the set of POI ids under that name, taken from DupMapBuilder. The keyword stages
     * remove names as they write them, so the later stages see only names not yet written.
     */
    static HashMap<String, Set<String>> poiUniqMap = null;
    /**
     * Category names from DupMapBuilder. The stages that write category documents remove names
     * from it, and stage 4-6 writes whatever names remain.
     */
    static Set<String> categoryUniqMap = null;
    /**
     * Keyword to its hit value, used as the hit of keyword suggestions. Removals work as for the
     * two fields above, and stage 4-5 writes the keywords that remain.
     */
    static HashMap<String, Double> keywordUniqMap = null;
    /**
     * Name sets from DupMapBuilder's pairing getters. Each is replaced only when its getter
     * returns non-null, so a null getter leaves the set from the previous call in place.
     */
    static Set<String> poiCategoryMap = null;
    static Set<String> poiKeywordMap = null;
    static Set<String> categoryKeywordMap = null;
    /**
     * Built once and never reassigned. Names are added at the 4-1 intersection step and cleared
     * only after stage 4-1 writes them, so any names left from a run that skipped that stage carry
     * into the next call.
     */
    static Set<String> poiCategoryKeywordMap = new HashSet<String>();
    /**
     * Taken from the DataHandler and passed into most Suggest constructors. Stage 4-6 passes null
     * instead.
     */
    static SuggestCons cons = null;

    /**
     * Category sub-codes whose POIs get no autocomplete-POI document. The POIs are still written
     * to the poi index.
     */
    static final Set<String> exceptCategories = Sets.newHashSet("130105", "150504", "110105", "110106", "110107", "110108", "110109", "110110", "110111", "110112", "110113");
    /**
     * dh로부터 parsing Data
     */

    public static List<File> parseDataFromKTH(String dateString, String indexRename, String directoryPath, String outputFilePathAndPattern, String autoCompletePOIOutputFilePathAndPattern,
                                              String suggestKeywordOutputFilePathAndPattern,String onetouchPOIOutputFilePathAndPattern, boolean disableCreateOneTouchPOI, boolean createOnlySuggest, boolean reUseIndexValueResource) throws ClassNotFoundException, VersionMismatchException, ObjectExistsException, IOException {

        // Returns every file written, in order: poi and autocomplete-POI pairs, then one-touch
        // files, then autocomplete-keyword files. createOnlySuggest limits the first part to
        // autocomplete-POI files, and the keyword stages run in both modes.
        List<File> poiFiles = new ArrayList<File>();
        DataHandler dataHandler = new DataHandler(directoryPath, dateString, false, reUseIndexValueResource);
        // entireLoad must run before the getters below, because they read what it loaded.
        dataHandler.entireLoad();
        // Stored in the static field so the keyword stages can pass it to their Suggest
        // constructors.
        cons = dataHandler.getCons();
        Map<String, POI> poiMap = dataHandler.getPoiMap();
        Map<String, Extension> extensionMap = dataHandler.getExtensionMap();

        // The main branch writes poi documents, autocomplete-POI documents and, unless disabled,
        // one-touch documents. The suggest-only branch further down writes just the
        // autocomplete-POI documents.
        if (!createOnlySuggest && poiMap != null) {
            int lineCount = 0;
            long lastTime = System.currentTimeMillis();
            int pn = 0;
            int cn = 1;
            int suggestPoi = 0;
            // The file number cn goes in through String.format, so each pattern needs a format
            // specifier such as %d. The poi and autocomplete-POI files share cn, so they are
            // numbered in step.
            File curFile = new File(String.format(outputFilePathAndPattern, cn));
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(curFile), "UTF-8");
            BufferedWriter bw = new BufferedWriter(writer);

            File curSuggestFile = new File(String.format(autoCompletePOIOutputFilePathAndPattern, cn));
            OutputStreamWriter suggestWriter = new OutputStreamWriter(new FileOutputStream(curSuggestFile), "UTF-8");
            BufferedWriter bwSuggest = new BufferedWriter(suggestWriter);
            logger.info("start make files");
            // make 'poi_data' index data
            for (POI poi : poiMap.values()) {
                // This POI is skipped before any counter is bumped, so it takes no place in the
                // file buckets.
                if ("7231046".equals(poi.getRefId())) {
                    // refId가 7231046인 POI는 생성 않음
                    continue;
                }

                // pn counts POIs since the last rollover and decides whether the final files are
                // kept. lineCount counts every written POI and drives rollover and the trace
                // sampling.
                pn++;
                lineCount++;

                // poi_data 문서들 bulk형식으로 생성
                bw.write("{ \"update\" : { \"_index\" : \"" + indexRename.toLowerCase() + "_m" + "\", \"_type\" : \"pois\", \"_id\" : \"");
                // The action line targets the renamed index lowercased with "_m" appended, under
                // type pois and the POI's id. The doc line wraps the serialised POI with
                // doc_as_upsert set, so the document is created if absent and merged if present.
                bw.write(poi.getId());
                bw.write("\" } }\n");
                bw.write("{\"doc\":" + mapper.writeValueAsString(poi) + ",\"doc_as_upsert\":true}");
                bw.write('\n');

                // Only POIs with a category whose sub-code is not excluded and a non-null KTH
                // category get an autocomplete-POI document. Rollover still follows lineCount, so
                // a suggest file can hold fewer documents than its poi partner.
                if (poi.getCategory() != null && !exceptCategories.contains(poi.getCategory().getSubCode()) && poi.getKthCategory() != null) {
                    // 자동완성POI
                    // 1. poi name, subname, branch 순으로 합치고 소문자 처리
                    suggestPoi++;
                    // Joins name, subName and branch with spaces and lowercases the result. A null
                    // part is left out, but an empty string still adds a space. For example,
                    // "Cafe" with subName null and branch "Gangnam" gives "cafe gangnam".
                    StringBuilder poiName = new StringBuilder();
                    poiName.append(poi.getName());
                    if (poi.getSubName() != null) {
                        poiName.append(" " + poi.getSubName());
                    }
                    if (poi.getBranch() != null) {
                        poiName.append(" " + poi.getBranch());
                    }
                    String name = poiName.toString().toLowerCase();

                    // 2. permission
                    Permission permission = DupMapBuilder.getPermission(poi);
                    // 3. rank, point, statistics, permission

                    // 자동완성POI 데이타 생성
                    Suggest suggest = new Suggest(poi.getId(), permission != null && permission.getInclude() != null ? permission.getInclude() : null, permission != null && permission.getExclude() != null ? permission.getExclude() : null, name, poi.getRank(), poi.getPoint(), Arrays.asList(new RoadAddress(poi)), Arrays.asList(new ParcelAddress(poi)), poi.getCategory(), poi.getKthCategory(), poi.getWgs84Location());

                    // autocompletePOI 문서 bulk형식으로 생성
                    bwSuggest.write("{ \"update\" : { \"_index\" :  \"" + indexRename.toLowerCase() + "_suggest\", \"_type\" : \"autocompletepoi\", \"_id\" : \"");
                    // Goes to the renamed index lowercased with "_suggest" appended, under type
                    // autocompletepoi, keyed by the Suggest's id.
                    bwSuggest.write(suggest.getId());
                    bwSuggest.write("\" } }\n{\"doc\": " + mapper.writeValueAsString(suggest) + ",\"doc_as_upsert\":true}\n");

                }

                // Logs one POI in every 1000, pretty-printed, and only when trace is on, because
                // serialising every POI would be costly.
                if (logger.isTraceEnabled() && lineCount % 1000 == 0) {	// Trace Log per 1,000 lines
                    logger.trace(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(poi));
                }
                // On rollover, both writers are closed before their files are added to the list.
                // The next pair opens under cn+1 and pn resets, so an empty last pair is caught
                // after the loop.
                if (lineCount % FILE_BUCKET_SIZE == 0) {
                    bw.close();
                    bwSuggest.close();

                    if (logger.isInfoEnabled()) {
                        long curTime = System.currentTimeMillis();
                        logger.info("passed:{}, runningTime:{}", lineCount, curTime - lastTime);

                        lastTime = curTime;
                    }

                    cn++;
                    poiFiles.add(curFile);
                    poiFiles.add(curSuggestFile);

                    curFile = new File(String.format(outputFilePathAndPattern, cn));
                    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(curFile), "UTF-8"));

                    curSuggestFile = new File(String.format(autoCompletePOIOutputFilePathAndPattern, cn));
                    bwSuggest = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(curSuggestFile), "UTF-8"));

                    pn = 0;
                }
            }
            // pn counts POIs since the last rollover. When it is 0, the files opened by that
            // rollover hold nothing: they are closed, deleted and not added to the result.
            if (pn > 0) {
                bw.close();
                bwSuggest.close();

                if (logger.isInfoEnabled()) {
                    logger.info("passed:{}, runningTime:{}, pn:{}", lineCount, System.currentTimeMillis() - lastTime, pn);
                    // suggestPoi is logged only in this branch, so a run whose last rollover fell
                    // exactly on the final POI does not log it.
                    logger.info("Count of autocomplete poi type : {}", suggestPoi);
                }

                poiFiles.add(curFile);
                poiFiles.add(curSuggestFile);
            } else {
                bw.close();
                bwSuggest.close();
                curFile.delete();
                curSuggestFile.delete();
            }

            // make 'onetouch_poi' index data
            if (!disableCreateOneTouchPOI) {
                cn = 1;
                pn = 0;
                // The input file is named from directoryPath and indexRename as given, not
                // lowercased. A missing file makes FileReader throw FileNotFoundException, which
                // leaves the method after the POI files are already written.
                File oneTouch = new File(directoryPath + "/AMPOI_OT_" + indexRename + ".txt");
                BufferedReader br = new BufferedReader(new FileReader(oneTouch));
                File oneTouchFile = new File(String.format(onetouchPOIOutputFilePathAndPattern, cn));
                OutputStreamWriter oneTouchWriter = new OutputStreamWriter(new FileOutputStream(oneTouchFile), "UTF-8");
                BufferedWriter bwOneTouch = new BufferedWriter(oneTouchWriter);
                String otLine;
                int otLineCount = 0;
                int invalidCount = 0;
                while ((otLine = br.readLine()) != null) {
                    // Columns :
                    // no(0,변경), fid(1), id(c1, uuid), level(c2), snum(c3), x(c4), y(c5), trkg(c6), gfid(c7):

                    otLineCount++;
                    pn++;
                    // The first line is a header. It is skipped, but it still counts in
                    // otLineCount and pn.
                    if (otLineCount == 1) {
                        continue;
                    }

                    // Splits on a literal pipe. Rows that do not yield exactly 9 fields are
                    // skipped without a log, and this includes rows whose last field is empty,
                    // since split drops trailing empty strings.
                    String[] lineCut = otLine.split("\\|");
                    if (lineCut.length == 9) {
                        String refId = lineCut[1];
                        // The id is a name-based UUID of the refId's bytes in the platform
                        // charset, so the lookup below finds the POI only if poiMap keys were made
                        // the same way.
                        String id = UUID.nameUUIDFromBytes(refId.getBytes()).toString();

                        if (poiMap.containsKey(id)) {
                            POI poi = poiMap.get(id);
                            try {
                                // A non-numeric level lands in the catch below and the row is
                                // skipped. That catch also covers the non-numeric coordinate
                                // columns 4 and 5, which are logged with the same level message.
                                Integer level = Integer.valueOf(lineCut[2]);

                                OneTouchPOI oneTouchPOI = new OneTouchPOI(poi, level, lineCut[3]);

                                // POI's Location comparing with OnetouchPOI's Location
                                oneTouchPOI.setPoiLocation(new TMLocation(Double.valueOf(lineCut[4]), Double.valueOf(lineCut[5])));
                                // A location mismatch is only logged, and the document is still
                                // written with the one-touch location set from columns 4 and 5.
                                if (!poi.getLocation().equals(oneTouchPOI.getPoiLocation())) {
                                    logger.info("POI and OneTouch POI has different location, id:{}, refId:{}, POI'Location:{}, OneTouch POI'Location: {}",
                                            poi.getId(), poi.getRefId(), poi.getLocation(), oneTouchPOI.getPoiLocation());
                                }

                                // oneTouch_poi 문서 bulk형식으로 생성
                                bwOneTouch.write("{ \"update\" : { \"_index\" :  \"" + indexRename.toLowerCase() + "_m_onetouchpoi\", \"_type\" : \"pois\", \"_id\" : \"");
                                bwOneTouch.write(oneTouchPOI.getId());
                                // Goes to the renamed index lowercased with "_m_onetouchpoi"
                                // appended, under type pois.
                                bwOneTouch.write("\" } }\n{\"doc\": " + mapper.writeValueAsString(oneTouchPOI) + ",\"doc_as_upsert\":true}\n");

                            } catch (NumberFormatException e) {
                                logger.error("OneTouch POI has wrong level, id:{}, refId:{}, level:{}", id, refId, lineCut[2]);
                            }
                        } else {
                            // Counts only 9-field rows whose refId has no POI. Short rows and rows
                            // with bad numbers are not counted here.
                            invalidCount++;
                            logger.warn("refId(OT):{} is not exists on POIs", refId);
                        }
                    }

                    // Rollover counts input lines, including the header and skipped rows, so a
                    // one-touch file can hold fewer than FILE_BUCKET_SIZE documents.
                    if (otLineCount % FILE_BUCKET_SIZE == 0) {
                        bwOneTouch.close();

                        if (logger.isInfoEnabled()) {
                            long curTime = System.currentTimeMillis();
                            logger.info("[OneTouch] passed:{}, runningTime:{}", otLineCount, curTime - lastTime);

                            lastTime = curTime;
                        }

                        cn++;
                        poiFiles.add(oneTouchFile);
                        oneTouchFile = new File(String.format(onetouchPOIOutputFilePathAndPattern, cn));
                        bwOneTouch = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(oneTouchFile), "UTF-8"));
                        pn = 0;
                    }
                }
                br.close();
                // pn includes the header line, so an input holding only the header keeps an empty
                // file 1. A wholly empty input leaves pn at 0 and the file is deleted.
                if (pn > 0) {
                    bwOneTouch.close();
                    if (logger.isInfoEnabled()) {
                        logger.info("[OneTouch] passed:{}, runningTime:{}, pn:{}", otLineCount, System.currentTimeMillis() - lastTime, pn);
                    }

                    poiFiles.add(oneTouchFile);
                } else {
                    bwOneTouch.close();
                    oneTouchFile.delete();
                }

                // The 1 subtracted is the header. The "passed" figure still includes short rows
                // and rows rejected for bad numbers.
                logger.info("OTCount:{}, invalid:{}, passed:{}", otLineCount - 1, invalidCount, otLineCount - 1 - invalidCount);
            }
        }

        // 자동완성 데이터
        if (createOnlySuggest && poiMap != null) {
            long lastTime = System.currentTimeMillis();
            int lineCount = 0;
            int pn = 0;
            int cn = 1;
            File curSuggestFile = new File(String.format(autoCompletePOIOutputFilePathAndPattern, cn));
            OutputStreamWriter suggestWriter = new OutputStreamWriter(new FileOutputStream(curSuggestFile), "UTF-8");
            BufferedWriter bwSuggest = new BufferedWriter(suggestWriter);
            logger.info("start to make Suggest(type: autocompletepoi) files");

            for (POI poi : poiMap.values()) {
                if (poi.getCategory() != null && !exceptCategories.contains(poi.getCategory().getSubCode()) && poi.getKthCategory() != null) {

                    // 자동완성POI
                    // 1. poi name, subname, branch 순으로 합치고 소문자 처리
                    pn++;
                    lineCount++;
                    StringBuilder poiName = new StringBuilder();
                    poiName.append(poi.getName());

                    if (poi.getSubName() != null) {
                        poiName.append(" " + poi.getSubName());
                    }
                    if (poi.getBranch() != null) {
                        poiName.append(" " + poi.getBranch());
                    }
                    String name = poiName.toString().toLowerCase();

                    // 2. permission
                    Permission permission = DupMapBuilder.getPermission(poi);

                    // 3. rank, point, statistics, permission
                    // 자동완성POI 데이타 생성
                    Suggest suggest = new Suggest(poi.getId(), permission != null && permission.getInclude() != null ? permission.getInclude() : null, permission != null && permission.getExclude() != null ? permission.getExclude() : null, name, poi.getRank(), poi.getPoint(), Arrays.asList(new RoadAddress(poi)), Arrays.asList(new ParcelAddress(poi)), poi.getCategory(), poi.getKthCategory(), poi.getWgs84Location());

                    // autocompletePOI 문서 bulk형식으로 생성
                    bwSuggest.write("{ \"update\" : { \"_index\" :  \"" + indexRename.toLowerCase() + "_suggest\", \"_type\" : \"autocompletepoi\", \"_id\" : \"");
                    bwSuggest.write(suggest.getId());
                    bwSuggest.write("\" } }\n{\"doc\": " + mapper.writeValueAsString(suggest) + ",\"doc_as_upsert\":true}\n");

                    if (logger.isTraceEnabled() && lineCount % 1000 == 0) {	// Trace Log per 1,000 lines
                        logger.trace(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(poi));
                    }
                    if (lineCount % FILE_BUCKET_SIZE == 0) {
                        bwSuggest.close();

                        if (logger.isInfoEnabled()) {
                            long curTime = System.currentTimeMillis();
                            logger.info("passed:{}, runningTime:{}", lineCount, curTime - lastTime);

                            lastTime = curTime;
                        }

                        cn++;
                        poiFiles.add(curSuggestFile);

                        curSuggestFile = new File(String.format(autoCompletePOIOutputFilePathAndPattern, cn));
                        bwSuggest = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(curSuggestFile), "UTF-8"));

                        pn = 0;
                    }
                }
            }

            if (pn > 0) {
                bwSuggest.close();
                if (logger.isInfoEnabled()) {
                    logger.info("[SUGGEST_POI] passed:{}, runningTime:{}, pn:{}", lineCount, System.currentTimeMillis() - lastTime, pn);
                }

                poiFiles.add(curSuggestFile);
            } else {
                bwSuggest.close();
                curSuggestFile.delete();
            }
        }

        // 자동완성 데이타 생성
        // 1. Bulk file :  POI, category, keyword 를 이용해서 생성

        // 1-1. POI, category, keyword 정보를 병합 후 중복 계산을 한다.
        Map<String, Suggest> keywordMap = dataHandler.getKeywordMap();
        Map<String, Category> categoryMap = dataHandler.getCategoryMap();
        DupMapBuilder dupMapBuilder = new DupMapBuilder();
        dupMapBuilder.entireLoad(poiMap, extensionMap, categoryMap, keywordMap);

        // 2. POI, Category, Keyword
        poiUniqMap = dupMapBuilder.getUniqPoiMap();
        categoryUniqMap = dupMapBuilder.getUniqCategoryMap();
        keywordUniqMap = dupMapBuilder.getUniqKeywordMap();

        // 자동완성 keyword 타입 생성
        if (poiUniqMap != null || categoryUniqMap != null || keywordUniqMap != null) {

            if (dupMapBuilder.getPoiCategoryMap() != null) {
                poiCategoryMap = dupMapBuilder.getPoiCategoryMap();
            }
            if (dupMapBuilder.getPoiKeywordMap() != null) {
                poiKeywordMap = dupMapBuilder.getPoiKeywordMap();
            }
            if (dupMapBuilder.getCategoryKeywordMap() != null) {
                categoryKeywordMap = dupMapBuilder.getCategoryKeywordMap();
            }

            // 4-1. poi, category, keyword
            if (poiCategoryMap != null && !poiCategoryMap.isEmpty() && poiKeywordMap != null && !poiKeywordMap.isEmpty() && categoryKeywordMap != null && !categoryKeywordMap.isEmpty()) {
                for (String ck : categoryKeywordMap) {
                    if (poiUniqMap.containsKey(ck)) {
                        poiCategoryKeywordMap.add(ck);
                    }
                }
            }

            // 파일 생성
            try {
                // docCount, pn and cn are shared by stages 4-1 to 4-7, so all autocomplete-keyword
                // documents form one numbered file sequence with one rollover count.
                long lastTime = System.currentTimeMillis();
                int docCount = 0;
                int cn = 1;
                int pn = 0;

                // for debug
                int all = 0;
                int poiCategory = 0;
                int poiKeyword = 0;
                int categoryKeyword = 0;

                int onlyPoi = 0;
                int onlyCategory = 0;
                int onlyKeyword = 0;

                File curSuggestFile = new File(String.format(suggestKeywordOutputFilePathAndPattern, cn));
                OutputStreamWriter suggestWriter = new OutputStreamWriter(new FileOutputStream(curSuggestFile), "UTF-8");
                BufferedWriter bwSuggest = new BufferedWriter(suggestWriter);
                logger.info("start to make Suggest(type: autocompletekeyword) files");

                // 4-1. poi, category, keyword
                if (poiCategoryKeywordMap != null && !poiCategoryKeywordMap.isEmpty()) {
                    all = poiCategoryKeywordMap.size();

                    logger.info("start to make Suggest(poi & category & keyword) files");
                    for (String name : poiCategoryKeywordMap) {
                        // docCount and pn count names, not documents, so a name with several POI
                        // ids adds several documents for one count, and a file can exceed
                        // FILE_BUCKET_SIZE documents.
                        docCount++;
                        pn++;
                        POI poi = null;
                        Permission permission = null;

                        // hit is null when the keyword map has no entry for this name.
                        Double hit = keywordUniqMap.get(name);
                        Set<String> uuids = poiUniqMap.get(name);
                        if (uuids != null) {
                            for (String uuid : uuids) {

                                poi = poiMap.get(uuid);

                                if (poi != null) {
                                    // Permission comes from the POI found for this id and feeds
                                    // the include and exclude lists of the Suggest.
                                    permission = DupMapBuilder.getPermission(poi);
                                }

                                Set<String> source = new HashSet<String>();
                                source.add("keyword");
                                source.add("category");
                                source.add("poi");

                                Suggest suggest = new Suggest(source, permission != null && permission.getInclude() != null ? permission.getInclude() : null, permission != null && permission.getExclude() != null ? permission.getExclude() : null, name, poi.getRank(), poi.getPoint(), hit, cons);

                                bwSuggest.write("{ \"update\" : { \"_index\" :  \"" + indexRename.toLowerCase() + "_suggest\", \"_type\" : \"autocompletekeyword\", \"_id\" : \"");
                                bwSuggest.write(suggest.getId());
                                bwSuggest.write("\" } }\n{\"doc\": " + mapper.writeValueAsString(suggest) + ",\"doc_as_upsert\":true}\n");

                                // Removing the name from every other set keeps the later stages
                                // from writing it again. These are different sets from the one
                                // being looped over, and the uuids set was fetched before
                                // poiUniqMap's entry is dropped, so both loops carry on.
                                poiKeywordMap.remove(name);
                                poiCategoryMap.remove(name);
                                categoryKeywordMap.remove(name);
                                poiUniqMap.remove(name);
                                categoryUniqMap.remove(name);
                                keywordUniqMap.remove(name);

                                if (docCount % FILE_BUCKET_SIZE == 0) {
                                    bwSuggest.close();

                                    if (logger.isInfoEnabled()) {
                                        long curTime = System.currentTimeMillis();
                                        logger.info("passed:{}, runningTime:{}", docCount, curTime - lastTime);

                                        lastTime = curTime;
                                    }

                                    cn++;
                                    pn = 0;
                                    poiFiles.add(curSuggestFile);

                                    curSuggestFile = new File(String.format(suggestKeywordOutputFilePathAndPattern, cn));
                                    bwSuggest = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(curSuggestFile), "UTF-8"));
                                } // if end
                            }
                        }

                    }
                    // Cleared after writing, so names from this call do not carry into the next
                    // one.
                    poiCategoryKeywordMap.clear();
                }

                // 4-2. poi, keyword
                if (poiKeywordMap != null && !poiKeywordMap.isEmpty()) {
                    logger.info("start to make Suggest(category & keyword) files");

                    poiKeyword = poiKeywordMap.size();

                    for (String name : poiKeywordMap) {
                        docCount++;
                        pn++;
                        POI poi = null;
                        Permission permission = null;

                        Double hit = keywordUniqMap.get(name);
                        Set<String> uuids = poiUniqMap.get(name);
                        if (uuids != null) {
                            for (String uuid : uuids) {
                                poi = poiMap.get(uuid);
                                if (poi != null) {
                                    permission = DupMapBuilder.getPermission(poi);
                                }
                                Set<String> source = new HashSet<String>();
                                source.add("keyword");
                                source.add("poi");

                                Suggest suggest = new Suggest(source, permission != null && permission.getInclude() != null ? permission.getInclude() : null, permission != null && permission.getExclude() != null ? permission.getExclude() : null, name, poi.getRank(), poi.getPoint(), hit, cons);

                                bwSuggest.write("{ \"update\" : { \"_index\" :  \"" + indexRename.toLowerCase() + "_suggest\", \"_type\" : \"autocompletekeyword\", \"_id\" : \"");
                                bwSuggest.write(suggest.getId());
                                bwSuggest.write("\" } }\n{\"doc\": " + mapper.writeValueAsString(suggest) + ",\"doc_as_upsert\":true}\n");

                                poiUniqMap.remove(name);
                                keywordUniqMap.remove(name);

                                if (docCount % FILE_BUCKET_SIZE == 0) {
                                    bwSuggest.close();

                                    if (logger.isInfoEnabled()) {
                                        long curTime = System.currentTimeMillis();
                                        logger.info("passed:{}, runningTime:{}", docCount, curTime - lastTime);

                                        lastTime = curTime;
                                    }

                                    cn++;
                                    pn = 0;
                                    poiFiles.add(curSuggestFile);

                                    curSuggestFile = new File(String.format(suggestKeywordOutputFilePathAndPattern, cn));
                                    bwSuggest = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(curSuggestFile), "UTF-8"));
                                } // if end
                            }
                        }

                    }
                    poiKeywordMap.clear();
                } else {
                    // This also logs when 4-1 has already removed every name from this set.
                    logger.error("poiKeywordMap is empty or null");
                }

                // 4-3. category & keyword
                if (categoryKeywordMap != null && !categoryKeywordMap.isEmpty()) {
                    logger.info("start to make Suggest(category & keyword) files");

                    categoryKeyword = categoryKeywordMap.size();
                    for (String name : categoryKeywordMap) {
                        docCount++;
                        pn++;

                        // Runs after 4-2's removals, so a name already written there finds no hit
                        // here and gets null.
                        Double hit = keywordUniqMap.get(name);

                        // type, category, keyword
                        Set<String> source = new HashSet<String>();
                        source.add("keyword");
                        source.add("category");

                        Suggest suggest = new Suggest(source, name, hit, cons);

                        bwSuggest.write("{ \"update\" : { \"_index\" :  \"" + indexRename.toLowerCase() + "_suggest\", \"_type\" : \"autocompletekeyword\", \"_id\" : \"");
                        bwSuggest.write(suggest.getId());
                        bwSuggest.write("\" } }\n{\"doc\": " + mapper.writeValueAsString(suggest) + ",\"doc_as_upsert\":true}\n");

                        categoryUniqMap.remove(name);
                        keywordUniqMap.remove(name);

                        if (docCount % FILE_BUCKET_SIZE == 0) {
                            bwSuggest.close();

                            if (logger.isInfoEnabled()) {
                                long curTime = System.currentTimeMillis();
                                logger.info("passed:{}, runningTime:{}", docCount, curTime - lastTime);

                                lastTime = curTime;
                            }

                            cn++;
                            pn = 0;

                            poiFiles.add(curSuggestFile);
                            curSuggestFile = new File(String.format(suggestKeywordOutputFilePathAndPattern, cn));
                            bwSuggest = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(curSuggestFile), "UTF-8"));
                        } // if end

                    }
                    categoryKeywordMap.clear();
                } else {
                    logger.error("categoryKeywordMap is empty or null");
                }

                // 4-4. poi, category
                if (poiCategoryMap != null && !poiCategoryMap.isEmpty()) {
                    logger.info("start to make Suggest(poi & category) files");

                    poiCategory = poiCategoryMap.size();

                    for (String name : poiCategoryMap) {
                        docCount++;
                        pn++;
                        POI poi = null;
                        Permission permission = null;

                        // Runs after 4-2's removals from poiUniqMap, so a name already written
                        // there finds no ids and writes nothing, though it still bumps docCount
                        // and pn.
                        Set<String> uuids = poiUniqMap.get(name);
                        if (uuids != null) {
                            for (String uuid : uuids) {

                                poi = poiMap.get(uuid);
                                if (poi != null) {
                                    permission = DupMapBuilder.getPermission(poi);
                                }
                                // type, category
                                Set<String> source = new HashSet<String>();
                                source.add("poi");
                                source.add("category");

                                Suggest suggest = new Suggest(source, permission != null && permission.getInclude() != null ? permission.getInclude() : null, permission != null && permission.getExclude() != null ? permission.getExclude() : null, name, poi.getRank(), poi.getPoint(), 0.0, cons);

                                bwSuggest.write("{ \"update\" : { \"_index\" :  \"" + indexRename.toLowerCase() + "_suggest\", \"_type\" : \"autocompletekeyword\", \"_id\" : \"");
                                bwSuggest.write(suggest.getId());
                                bwSuggest.write("\" } }\n{\"doc\": " + mapper.writeValueAsString(suggest) + ",\"doc_as_upsert\":true}\n");

                                poiUniqMap.remove(name);
                                categoryUniqMap.remove(name);

                                if (docCount % FILE_BUCKET_SIZE == 0) {
                                    bwSuggest.close();

                                    if (logger.isInfoEnabled()) {
                                        long curTime = System.currentTimeMillis();
                                        logger.info("passed:{}, runningTime:{}", docCount, curTime - lastTime);

                                        lastTime = curTime;
                                    }

                                    cn++;
                                    pn = 0;
                                    poiFiles.add(curSuggestFile);

                                    curSuggestFile = new File(String.format(suggestKeywordOutputFilePathAndPattern, cn));
                                    bwSuggest = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(curSuggestFile), "UTF-8"));
                                } // if end
                            }
                        }

                    }
                } else {
                    logger.error("poiCategoryMap is empty or null");
                }

                // 4-5. keyword
                if (keywordUniqMap != null && !keywordUniqMap.isEmpty()) {
                    logger.info("start to make Suggest(only Keyword) files");

                    onlyKeyword = keywordUniqMap.size();

                    for (String keyword : keywordUniqMap.keySet()) {
                        docCount++;
                        pn++;

                        Suggest suggest = new Suggest("keyword", keyword, keywordUniqMap.get(keyword), cons);

                        bwSuggest.write("{ \"update\" : { \"_index\" :  \"" + indexRename.toLowerCase() + "_suggest\", \"_type\" : \"autocompletekeyword\", \"_id\" : \"");
                        bwSuggest.write(suggest.getId());
                        bwSuggest.write("\" } }\n{\"doc\": " + mapper.writeValueAsString(suggest) + ",\"doc_as_upsert\":true}\n");

                        if (docCount % FILE_BUCKET_SIZE == 0) {
                            bwSuggest.close();

                            if (logger.isInfoEnabled()) {
                                long curTime = System.currentTimeMillis();
                                logger.info("passed:{}, runningTime:{}", docCount, curTime - lastTime);

                                lastTime = curTime;
                            }

                            cn++;
                            pn = 0;
                            poiFiles.add(curSuggestFile);
                            curSuggestFile = new File(String.format(suggestKeywordOutputFilePathAndPattern, cn));
                            bwSuggest = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(curSuggestFile), "UTF-8"));
                        } // if end

                    }
                    keywordUniqMap.clear();
                } else {
                    logger.error("keywordUniqMap is empty or null");
                }

                // 4-6. category
                if (categoryUniqMap != null && !categoryUniqMap.isEmpty()) {
                    logger.info("start to make Suggest(only Category) files");

                    onlyCategory = categoryUniqMap.size();

                    for (String category : categoryUniqMap) {
                        docCount++;
                        pn++;

                        Suggest suggest = new Suggest("category", category, 0.0, null);

                        bwSuggest.write("{ \"update\" : { \"_index\" :  \"" + indexRename.toLowerCase() + "_suggest\", \"_type\" : \"autocompletekeyword\", \"_id\" : \"");
                        bwSuggest.write(suggest.getId());
                        bwSuggest.write("\" } }\n{\"doc\": " + mapper.writeValueAsString(suggest) + ",\"doc_as_upsert\":true}\n");

                        if (docCount % FILE_BUCKET_SIZE == 0) {
                            bwSuggest.close();

                            if (logger.isInfoEnabled()) {
                                long curTime = System.currentTimeMillis();
                                logger.info("passed:{}, runningTime:{}", docCount, curTime - lastTime);

                                lastTime = curTime;
                            }

                            cn++;
                            pn = 0;
                            poiFiles.add(curSuggestFile);
                            curSuggestFile = new File(String.format(suggestKeywordOutputFilePathAndPattern, cn));
                            bwSuggest = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(curSuggestFile), "UTF-8"));
                        } // if end

                    }
                    categoryUniqMap.clear();
                } else {
                    logger.error("categoryUniqMap is empty or null");
                }
                // 4-7. poi
                if (poiUniqMap != null && !poiUniqMap.isEmpty()) {
                    logger.info("start to make Suggest(only POI) files");
                    onlyPoi = poiUniqMap.size();
                    Set<String> poiIds = new HashSet<String>();

                    // Collects the ids of every remaining name and empties the map. onlyPoi has
                    // already counted names, not ids.
                    poiUniqMap.values().forEach(poiIds::addAll);
                    poiUniqMap.clear();



                    List<POI> poiHolderForWriting = new ArrayList<POI>();

                    for (POI _poi : poiMap.values()) {
                        if (poiIds.contains(_poi.getId()) && _poi != null) {
                            // The copy keeps the permission, refId, the collector of a non-empty
                            // extension, the joined name, the category, the rank and the point.
                            POI poiForW = new POI(_poi.getPermission(), _poi.getRefId());

                            // Extension에서 가져온다.
                            Extension extension = _poi.getExtension();
                            if (extension != null && StringUtils.isNotEmpty(extension.getCollector())) {
                                Extension newExtension = new Extension();
                                newExtension.setCollector(extension.getCollector());
                                poiForW.setExtension(newExtension);
                            }

                            // 자동완성POI
                            // 1. poi name, subname, branch 순으로 합친다
                            StringBuilder nameBuilder = new StringBuilder();
                            // Unlike the autocomplete-POI name, this one is not lowercased and
                            // leaves out empty parts as well as nulls. For example, "Cafe", "" and
                            // "Gangnam" give "Cafe Gangnam".
                            nameBuilder.append(_poi.getName());

                            if (StringUtils.isNotEmpty(_poi.getSubName())) {
                                nameBuilder.append(" ").append(_poi.getSubName());
                            }

                            if (StringUtils.isNotEmpty(_poi.getBranch())) {
                                nameBuilder.append(" ").append(_poi.getBranch());
                            }

                            poiForW.setName(nameBuilder.toString());

                            poiForW.setCategory(_poi.getCategory());
                            poiForW.setRank(_poi.getRank());
                            poiForW.setPoint(_poi.getPoint());


                            // 2. poi 만들기.
                            poiHolderForWriting.add(poiForW);
                        }
                    }

                    // poiHolder에 담았으므로, 메모리를 비워준다.
                    poiMap.clear();
                    System.gc();

                    logger.info("POI Holder information, count:{}", poiHolderForWriting.size());
                    for (POI _poi : poiHolderForWriting) {
                        if (_poi != null) {
                            docCount++;
                            pn++;

                            Permission permission = DupMapBuilder.getPermission(_poi);
                            // A missing rank or point becomes 0.0.
                            Suggest suggest = new Suggest("poi", _poi.getId(), _poi.getName(), permission != null && permission.getInclude() != null ? permission.getInclude() : null, permission != null && permission.getExclude() != null ? permission.getExclude() : null, _poi.getRank() != null ? _poi.getRank().doubleValue() : 0.0, _poi.getPoint() != null ? _poi.getPoint().doubleValue() : 0.0, cons);

                            bwSuggest.write("{ \"update\" : { \"_index\" :  \"" + indexRename.toLowerCase() + "_suggest\", \"_type\" : \"autocompletekeyword\", \"_id\" : \"");
                            bwSuggest.write(suggest.getId());
                            bwSuggest.write("\" } }\n{\"doc\": " + mapper.writeValueAsString(suggest) + ",\"doc_as_upsert\":true}\n");

                            if (docCount % FILE_BUCKET_SIZE == 0) {
                                bwSuggest.close();

                                if (logger.isInfoEnabled()) {
                                    long curTime = System.currentTimeMillis();
                                    logger.info("passed:{}, runningTime:{}", docCount, curTime - lastTime);

                                    lastTime = curTime;
                                }

                                cn++;
                                pn = 0;
                                poiFiles.add(curSuggestFile);
                                curSuggestFile = new File(String.format(suggestKeywordOutputFilePathAndPattern, cn));
                                bwSuggest = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(curSuggestFile), "UTF-8"));
                            } // if end
                        }
                    }

                } else {
                    logger.error("poiUniqMap is empty or null");
                }

                // suggest pending file staging, 마지막 파일 쓰기
                if (pn > 0) {
                    bwSuggest.close();

                    if (logger.isInfoEnabled()) {
                        logger.info("POI Making passed:{}, runningTime:{}, pn:{}", docCount, System.currentTimeMillis() - lastTime, pn);
                    }

                    poiFiles.add(curSuggestFile);
                } else {
                    bwSuggest.close();
                    curSuggestFile.delete();
                }

                logger.info("all:{},  poi&catetory:{}, poi&keyword:{},  catetory&keyword:{},  only poi:{}, only cateogry:{}, only keyword:{}", all, poiCategory, poiKeyword, categoryKeyword, onlyPoi, onlyCategory, onlyKeyword);

            } catch (IOException e) {
                // The IOException is logged and rethrown, so the caller gets no file list.
                logger.error(e.getMessage(), e);
                throw e;
            }

        }
        // Saves the reuse mode's poi_<date> map files, so a later reuse run can open them.
        dataHandler.close();
        // The list holds only files that were closed and kept. Files deleted as empty are left
        // out.
        return poiFiles;
    }

    /**
     * poi 전화번호값을 통해 전화번호 리스트를 만든다.
     *
     * @param tel Map<String, String> 형태의 전화번호 리스트(default형태)
     * @return 전화번호 리스트
     */
    public static List<String> makeTels(Tel tel) {
        // Collects the "number" values from the normal, then representation, then fax entries, in
        // that order. Entries without that key are skipped, and a null tel gives an empty list.
        // For example, normal [{number:"02-1"}] and fax [{number:"02-2"}] give ["02-1", "02-2"].
        // Each value is cast to String.
        List<String> tels = new ArrayList<String>();
        if (tel != null) {
            if (tel.getNormal() != null && !tel.getNormal().isEmpty()) {
                for (Map t : tel.getNormal()) {
                    if (t.containsKey("number")) {
                        tels.add((String) t.get("number"));
                    }
                }
            }
            if (tel.getRepresentation() != null && !tel.getRepresentation().isEmpty()) {
                for (Map t : tel.getRepresentation()) {
                    if (t.containsKey("number")) {
                        tels.add((String) t.get("number"));
                    }
                }
            }
            if (tel.getFax() != null && !tel.getFax().isEmpty()) {
                for (Map t : tel.getFax()) {
                    if (t.containsKey("number")) {
                        tels.add((String) t.get("number"));
                    }
                }
            }
        }
        return tels;
    }


    /**
     * Splits a comma-separated line where commas inside double quotes don't split. Quote marks are
     * dropped, and an empty field or a backslash-N field becomes null. A trailing empty field is
     * not added. For example, "x,y" in quotes, then \N, then 3 gives ["x,y", null, "3"]. A null or
     * empty line returns null.
     */
    private static List<String> _parseOpenFlightsData(String line) {
        if (StringUtils.isNotEmpty(line)) {
            List<String> ret = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            boolean quoted = false;

            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\"') {
                    // A quote only toggles the mode and is never appended, so a doubled quote
                    // inside a field disappears.
                    quoted = !quoted;
                } else if (c == ',' && !quoted) {
                    String s = sb.toString();
                    if (s.length() == 0 || "\\N".equals(s)) {
                        ret.add(null);
                    } else {
                        ret.add(sb.toString());
                    }
                    sb = new StringBuilder();
                } else {
                    sb.append(c);
                }
            }
            // Only a non-empty last field is added, so "a,b," gives ["a","b"], with no trailing
            // null.
            if (sb.length() > 0) {
                ret.add(sb.toString());
            }
            return ret;
        }
        return null;
    }

    /**
     * regExPattern과 fn(file No.)를 이용해서 file명을 만든다.
     *
     * @param regExPattern 파일명 패턴
     * @param fn 파일 번호
     * @return 파일명
     */
    public static String makeFileName(String regExPattern, int fn) {
        // Replaces the literal text backslash-d-plus, not a regex match, with the number, at every
        // place it occurs. For example, "poi_\d+.json" with 3 gives "poi_3.json". A pattern
        // without that text comes back unchanged.
        String newStr = regExPattern;
        if (regExPattern.contains("\\d+")) {
            newStr = regExPattern.replace("\\d+", Integer.toString(fn));
        }
        return newStr;
    }
}
