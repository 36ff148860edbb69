/*
 * Scrolls POIs out of a source Elasticsearch index, keeps those that qualify as landmarks, and
 * writes Elasticsearch bulk-API update lines for them into numbered landmarks-N.json files.
 * Selection uses either the ids given on the command line or a query over category sub codes,
 * point and an include list. The three loader methods read classpath list files before the scroll
 * starts, and each returns null when its file yields nothing, so every use checks for null. For
 * each hit, main sets a base score, may force the landmark-only pattern, builds match keywords,
 * and drops POIs whose keywords hold an excluded word or a franchise name. Each kept POI yields
 * two actions: an upsert of the full document into the destination index and a landmark flag set
 * on the source document.
 */
package com.kt.geo.search.poi.processor.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.geo.search.common.analyze.TermProcessor;
import com.kt.geo.search.common.elements.PatternType;
import com.kt.geo.search.common.util.elasticsearch.ClientHelper;
import com.kt.geo.search.poi.processor.LandMark;
import com.mchange.v1.util.SetUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;

public class MakeLandMarkPOIs {

    /**
     * Sub category codes that qualify a POI only when its point field exists and is at least 10;
     * the query in main pairs them with that point condition.
     */
    private static String[] categoryWithPoint = {
            "100103",
            "060508",
            "110202",
            "110203",
            "110209",
            "110212",
            "020106",
            "020103",
            "050101",
            "050602",
            "070107",
            "090301",
            "090302",
            "150201",
            "091907",
            "091903",
            "091904",
            "090210",
            "150205",
    };

    /**
     * Sub category codes that qualify a POI on their own, with no point condition.
     */
    private static String[] categoryMandatory = {
            "010301",
            "010302",
            "210101",
            "010101",
            "010111",
            "010102",
            "150101",
            "010104",
            "010103",
            "150102",
            "010701",
            "010201",
            "050701",
            "020101",
            "050702",
            "110211",
            "030101",
            "030102",
            "030401",
            "010503",
            "020105",
            "100204",
            "100107",
            "100104",
            "120101",
            "200101",
            "060514",
            "060602",
            "060603",
            "060507",
            "060501",
            "050205",
            "150501",
            "150502",
            "150301",
            "150306",
            "150307",
            "050103",
            "050105",
            "050106",
            "020107",
            "050206",
            "050208",
            "050213",
            "060503",
            "060509",
            "060510",
            "060511",
            "060522",
            "150104",
            "150202",
            "150411",
            "150412",
            "150413",
            "150414",
            "150415",
            "150416",
            "150417",
            "150418",
            "150419",
            "150484",
            "150422",
            "150481",
            "150421",
            "150483",
            "150431",
            "150485",
            "150432",
            "150441",
            "150442",
            "150443",
            "150444",
            "150451",
            "150452",
            "150493",
            "150453",
            "150471",
            "150461",
            "150487",
            "150488",
            "150489",
            "150490",
            "150486",
            "150491",
            "150492",
            "150302",
            "150303",
            "050703",
            "050302",
            "060601",
            "110208",
            "110202",
            "060604",
            "010501",
            "180301",
            "030402",
            "020100",
            "050201",
            "100101",
            "100102",
            "060504",
            "011102",
            "060600",
            "060605",
            "060606",
            "060607",
            "060608",
            "060609",
            "060610",
            "170101",
            "070101",
            "070108",
            "070109",
            "070110",
            "070111",
            "070112",
            "070113",
            "070114",
            "070115",
            "070116",
            "070117",
            "070118",
            "070102",
            "070300",
            "070301",
            "070302",
            "070303",
            "070304",
            "070305",
            "070306",
            "070100",
            "050207",
            "050215",
            "050216",
            "020202",
            "020201",
            "020203",
            "020205",
            "020206",
            "020314",
    };

    /**
     * Codes compared with a POI's sub, master and middle category codes. A match on any of the
     * three, or a refId in the only-id list, sets the LANDMARK_ONLY pattern override. A
     * two-character entry can therefore match through the master or middle code, not just the sub
     * code.
     */
    private static Set<String> landMarkOnlyPattern = SetUtils.setFromArray(new String[]{
            "01",
            "011102",

            "020201", "020202", "020203", "020204", "020205", "020206", "020314",

            "150411", "150412", "150413", "150414", "150415", "150416", "150417", "150418", "150419", "150484",
            "150422", "150481", "150421", "150483", "150431", "150485", "150432", "150441", "150442", "150443",
            "150444", "150451", "150452", "150453", "150471", "150461",
            "150487", "150488", "150489", "150490", "150486", "150491", "150492", "150493",

            "150301", "150302", "150303", "150306", "150307", "150101",
    });

    /**
     * Substrings that exclude a POI when any of its match keywords contains one of them.
     */
    private static Set<String> exceptWords = SetUtils.setFromArray(new String[]{
            "은행",
    });

    /**
     * Shared instance whose isFranchise check also excludes POIs; see the keyword loop in main.
     */
    private static TermProcessor termProcessor = TermProcessor.getInstance();

    /**
     * Arguments are, in order and all optional: source index, destination index, then any number
     * of POI ids that limit the run to those documents.
     */
    public static void main(String... args) throws IOException {

        String indexName = "place_m";
        String destIndexName = "landmark_m";
        Set<String> ids = new HashSet<>();

        if (args != null && args.length > 0) {
            indexName = args[0];
            if (args.length > 1) {
                destIndexName = args[1];
            }
            if (args.length > 2) {
                for (int i = 2; i < args.length; i++) {
                    String id = args[i];
                    if (StringUtils.isNotEmpty(id)) {
                        // An argument that parses as a UUID is kept as is. Any other argument is
                        // replaced by the name-based UUID of its UTF-8 bytes, so the same text
                        // always maps to the same id.
                        try {
                            UUID.fromString(id);
                            ids.add(id);
                        } catch (IllegalArgumentException ignored) {
                            ids.add(UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString());
                        }
                    }
                }
            }
        }
        System.out.println("IndexName->" + indexName);
        System.out.println("destIndexName->" + destIndexName);

        final TransportClient client = ClientHelper.getInstance().getClientForSearch();
        // Each list is read once from the classpath and is null when the resource has no
        // non-comment lines.
        final Set<String> exceptIds = getIds("landmark-exceptId.list");
        final Set<String> includeIds = getIds("landmark-includeId.list");
        final Set<String> onlyIds = getIds("landmark-onlyId.list");

        // Sorted set of every keyword of every kept POI, printed at the end of the run.
        final TreeSet<String> finalLandmarkKeywords = new TreeSet<>();

        QueryBuilder qb;
        // With explicit ids only those documents are fetched; the category, point, include-list
        // and "KT" prefix conditions are not applied to them.
        if (CollectionUtils.isNotEmpty(ids)) {
            IdsQueryBuilder idsQueryBuilder = QueryBuilders.idsQuery("pois");
            ids.forEach(idsQueryBuilder::addIds);
            qb = idsQueryBuilder;
        } else {
            // A POI matches when at least one should clause holds: a mandatory sub category, a
            // point-qualified sub category with point of at least 10, or a refId from the include
            // list. A refId starting with "KT" is excluded even when a should clause holds.
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            BoolQueryBuilder boolQueryBuilderWt = QueryBuilders.boolQuery();
            boolQueryBuilderWt.must(QueryBuilders.termsQuery("category.subCode", categoryWithPoint));
            BoolQueryBuilder pointQueryBuilder = QueryBuilders.boolQuery();
            pointQueryBuilder.filter(QueryBuilders.existsQuery("point"));
            pointQueryBuilder.filter(QueryBuilders.rangeQuery("point").gte(10));
            boolQueryBuilderWt.must(pointQueryBuilder);

            boolQueryBuilder.should(QueryBuilders.termsQuery("category.subCode", categoryMandatory));
            boolQueryBuilder.should(boolQueryBuilderWt);
            if (includeIds != null && includeIds.size() > 0) {
                includeIds.forEach(includeId -> {
                    boolQueryBuilder.should(QueryBuilders.termQuery("refId", includeId));
                });
            }
            boolQueryBuilder.minimumShouldMatch(1);
            boolQueryBuilder.mustNot(QueryBuilders.prefixQuery("refId", "KT"));

            qb = boolQueryBuilder;
        }

        // Score files hold "key:float" lines; keyword files hold "refId:kw1,kw2" lines. baseScore
        // keys are refIds, while baseGroupScore keys are category sub codes.
        Map<String, Float> customBaseScoreList = getCustomBaseScoreList("landmark-baseScore.list");
        Map<String, Float> customBaseGroupScoreList = getCustomBaseScoreList("landmark-baseGroupScore.list");
        Map<String, Set<String>> customKeywordsList = getCustomKeywordsList("landmark-keywords.list");
        Map<String, Set<String>> customExceptKeywordsList = getCustomKeywordsList("landmark-exceptKeywords.list");
        Map<String, Set<String>> relateKeywordsList = getCustomKeywordsList("landmark-relateKeywords.list");
        Map<String, Set<String>> matchKeywordsNoNearSearchList = getCustomKeywordsList("landmark-keywordsNoNearSearch.list");

        // Pages of 5000 hits in _doc order with a 60 second scroll keep-alive. The landmark field
        // is left out of the fetched source.
        SearchResponse scrollResp = client.prepareSearch(indexName)
                .setTypes("pois")
                .addSort("_doc", SortOrder.ASC)
                .setScroll(new TimeValue(60000))
                .setQuery(qb)
                .setFetchSource(null, "landmark")
                .setSize(5000).get();

        ObjectMapper objectMapper = new ObjectMapper();

        // Counts every hit the query matched, including those skipped later, so the final skip
        // figure is this total minus the POIs written.
        long total = scrollResp.getHits().totalHits;
        System.out.println("Total:" + total);

        // Output rotates after every 20000 written POIs. Each POI writes four lines, so a full
        // file holds 80000 lines; POI number 20000 closes landmarks-1.json and opens
        // landmarks-2.json.
        int poisPerFile = 20000, jsonFileIndex = 1;
        long count = 0;
        BufferedWriter bw = new BufferedWriter(new FileWriter("landmarks-" + jsonFileIndex + ".json"));
        do {
            for (SearchHit hit : scrollResp.getHits().getHits()) {
                LandMark poi = objectMapper.readValue(hit.getSourceAsString(), LandMark.class);

                // Ids in the except list are dropped before any scoring or keyword work.
                if (exceptIds != null && exceptIds.contains(poi.getRefId())) {
                    continue;
                }

                boolean skip = false;
                // The group score is looked up by sub code and may be replaced just below by a
                // refId-specific score.
                if (customBaseGroupScoreList != null && poi.getCategory() != null && poi.getCategory().getSubCode() != null && customBaseGroupScoreList.containsKey(poi.getCategory().getSubCode())) {
                    poi.setBaseScore(customBaseGroupScoreList.get(poi.getCategory().getSubCode()));
                }
                // A refId in the score list overrides the group score; the else branch assigns 1.0
                // to every other POI whose sub category has no group score.
                if (customBaseScoreList != null && customBaseScoreList.containsKey(poi.getRefId())) {
                    poi.setBaseScore(customBaseScoreList.get(poi.getRefId()));
                } else if (customBaseGroupScoreList == null || poi.getCategory() == null || !customBaseGroupScoreList.containsKey(poi.getCategory().getSubCode())) {
                    poi.setBaseScore(1.0f);
                }
                // Any of the three category codes, or the refId in the only-id list, is enough to
                // force LANDMARK_ONLY.
                if ((poi.getCategory() != null && (landMarkOnlyPattern.contains(poi.getCategory().getSubCode())
                        || landMarkOnlyPattern.contains(poi.getCategory().getMasterCode())
                        || landMarkOnlyPattern.contains(poi.getCategory().getMiddleCode())))
                        || (onlyIds != null && onlyIds.contains(poi.getRefId()))) {
                    poi.setPatternOverride(PatternType.LANDMARK_ONLY);
                }

                // Keywords start from the name and search keywords, gain the refId's custom
                // keywords, then lose its except keywords. The removal runs last, so a keyword
                // listed in both files ends up removed.
                Set<String> matchKeywords = new HashSet<>();
                matchKeywords.add(poi.getName());
                matchKeywords.addAll(poi.getSearchKeywords());
                if (customKeywordsList != null && customKeywordsList.containsKey(poi.getRefId())) {
                    matchKeywords.addAll(customKeywordsList.get(poi.getRefId()));
                }
                if (customExceptKeywordsList != null && customExceptKeywordsList.containsKey(poi.getRefId())) {
                    matchKeywords.removeAll(customExceptKeywordsList.get(poi.getRefId()));
                }
                poi.setMatchKeywords(matchKeywords);

                // The isFranchise test sits inside the loop over exceptWords, so it runs once per
                // keyword only while exceptWords has entries. The skip check at the top of the
                // outer loop stops scanning after the first hit.
                if (CollectionUtils.isNotEmpty(matchKeywords)) {
                    for (String mk : matchKeywords) {
                        if (skip) {
                            break;
                        }
                        for (String ek : exceptWords) {
                            if (StringUtils.contains(mk, ek)) {
                                skip = true;
                                break;
                            } else if (termProcessor.isFranchise(mk)) {
                                skip = true;
                                break;
                            }
                        }
                    }
                }

                // Only POIs that passed the keyword checks reach the keyword summary and the
                // output files.
                if (!skip) {
                    finalLandmarkKeywords.addAll(matchKeywords);

                    // When the no-near-search file loaded, every kept POI gets either a copy of
                    // its listed keywords or null, so a value read from the source is overwritten.
                    // When the file is absent, the field keeps its source value. The relate block
                    // below follows the same rule.
                    if (matchKeywordsNoNearSearchList != null) {
                        Set<String> matchKeywordsNoNearSearch = null;
                        if (matchKeywordsNoNearSearchList.containsKey(poi.getRefId())) {
                            matchKeywordsNoNearSearch = new HashSet<>();
                            matchKeywordsNoNearSearch.addAll(matchKeywordsNoNearSearchList.get(poi.getRefId()));
                        }
                        poi.setMatchKeywordsNoNearSearch(matchKeywordsNoNearSearch);
                    }

                    if (relateKeywordsList != null) {
                        Set<String> relateMatchKeywords = null;
                        if (relateKeywordsList.containsKey(poi.getRefId())) {
                            relateMatchKeywords = new HashSet<>();
                            relateMatchKeywords.addAll(relateKeywordsList.get(poi.getRefId()));
                        }
                        poi.setRelateMatchKeywords(relateMatchKeywords);
                    }

                    // Every kept POI is marked for near search, whatever its source value.
                    poi.setNearSearch(true);

                    // A missing rank is written as 0.0 rather than omitted.
                    if (poi.getRank() == null) {
                        poi.setRank(0.0);
                    }

                    // First action and doc pair: upserts the full LandMark JSON into the
                    // destination index under the POI's id, creating the document when it is
                    // absent.
                    bw.write("{ \"update\" : { \"_index\" : \"" + destIndexName + "\", \"_type\" : \"pois\", \"_id\" : \"");
                    bw.write(poi.getId());
                    bw.write("\" } }\n");
                    bw.write("{\"doc\":" + objectMapper.writeValueAsString(poi) + ",\"doc_as_upsert\":true}");
                    bw.write('\n');

                    // Second pair: sets landmark to true on the same id in the source index; with
                    // doc_as_upsert, a missing document there would be created holding only that
                    // field.
                    bw.write("{ \"update\" : { \"_index\" : \"" + indexName + "\", \"_type\" : \"pois\", \"_id\" : \"");
                    bw.write(poi.getId());
                    bw.write("\" } }\n");
                    bw.write("{\"doc\":{\"landmark\":true},\"doc_as_upsert\":true}");
                    bw.write('\n');

                    // Counts only written POIs, so rotation depends on output size, not on how
                    // many hits were read.
                    count++;
                    if (count % poisPerFile == 0) {
                        jsonFileIndex++;
                        bw.close();
                        System.out.println("passed->" + count);
                        bw = new BufferedWriter(new FileWriter("landmarks-" + jsonFileIndex + ".json"));
                    }
                }
            }
            // The do-while handles the first page before fetching the next; the loop ends on the
            // first page with no hits.
            scrollResp = client.prepareSearchScroll(scrollResp.getScrollId()).setScroll(new TimeValue(60000)).execute().actionGet();
        } while (scrollResp.getHits().getHits().length != 0);

        // When count is an exact multiple of 20000, this last file was opened by the rotation and
        // stays empty.
        bw.close();

        System.out.println("Done, count->" + count + ",skip->" + (total - count));
        System.out.println("OriginalIndex->" + indexName + ",DestIndex->" + destIndexName);
        System.out.println(finalLandmarkKeywords);
    }

    /**
     * Keeps every line that does not start with "#", blank lines included, and returns null
     * instead of an empty set. An IOException while reading ends the read but keeps the lines
     * already collected.
     */
    private static Set<String> getIds(String filename) {
        String line;
        Set<String> ids = new HashSet<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(filename)))) {
            while ((line = br.readLine()) != null) {
                if (!StringUtils.startsWith(line, "#")) {
                    ids.add(line);
                }
            }
        } catch (IOException ignored) {

        }

        if (ids.isEmpty()) {
            return null;
        } else {
            return ids;
        }
    }

    /**
     * Lines containing ":" and not starting with "#" are split on ":": the first part is the key
     * and the second is parsed as a float. For example, "A1:1.5" maps A1 to 1.5. Extra parts are
     * ignored, and a later line with the same key overwrites an earlier one. A non-numeric value
     * throws NumberFormatException, and an empty value such as "A1:" throws
     * ArrayIndexOutOfBoundsException; neither is caught.
     */
    private static Map<String, Float> getCustomBaseScoreList(String fileName) {
        String line;
        Map<String, Float> map = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName)))) {
            while ((line = br.readLine()) != null) {
                if (StringUtils.contains(line, ":") && !StringUtils.startsWith(line, "#")) {
                    String[] parts = line.split(":");
                    map.put(parts[0], Float.valueOf(parts[1]));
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
     * Turns "refId:kw1,kw2" into refId mapped to {kw1, kw2}. Keywords are not trimmed, so a space
     * after a comma stays in the keyword. A repeated refId line replaces the earlier set instead
     * of merging with it. Like the score loader, it returns null when nothing was read.
     */
    private static Map<String, Set<String>> getCustomKeywordsList(String fileName) {
        String line;
        Map<String, Set<String>> map = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName)))) {
            while ((line = br.readLine()) != null) {
                if (StringUtils.contains(line, ":") && !StringUtils.startsWith(line, "#")) {
                    String[] parts = line.split(":");
                    String[] keywords = parts[1].split(",");
                    Set<String> words = new HashSet<>();
                    for (String keyword : keywords) {
                        words.add(keyword);
                    }
                    map.put(parts[0], words);
                }
            }
        } catch (IOException ignored) {

        }

        if (map.isEmpty()) {
            return null;
        }

        return map;
    }
}
