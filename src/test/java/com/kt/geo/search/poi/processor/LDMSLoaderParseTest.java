package com.kt.geo.search.poi.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * LDMSLoader -parse / -parseAndSend on the day folder src/test/resources/day/20240101, each run in
 * a child JVM because LDMSLoader keeps its options in static fields.
 */
public class LDMSLoaderParseTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DATE = "20240101";
    /** -indexRename in mixed case: the indices and every bulk line use it lowercased. */
    private static final String RENAME = "LdmsParse";
    private static final String INDEX = "ldmsparse";

    private static File work;
    private static File day;
    private static File done;
    private static String log;

    @BeforeClass
    public static void parseAndSendTheDay() throws Exception {
        work = Files.createTempDirectory("ldms-parse").toFile();
        day = new File(work, "day");
        day.mkdirs();
        File source = new File(LDMSLoaderParseTest.class.getResource("/day/" + DATE).toURI());
        for (File f : source.listFiles()) {
            Files.copy(f.toPath(), new File(day, f.getName()).toPath());
        }
        // The one-touch file is named after -indexRename.
        Files.copy(new File(source, "AMPOI_OT_" + DATE + ".txt").toPath(), new File(day, "AMPOI_OT_" + RENAME + ".txt").toPath());
        log = run(new File(work, "out"), "-parseAndSend", "-disableApplyAlias", "-indexRename", RENAME);
        done = new File(work, "out/done_" + DATE);
    }

    @Test
    public void parseAndSendLoadsEveryBulkFile() throws Exception {
        assertEquals(new HashSet<>(Arrays.asList("ldms-pois-elasticsearch-1.json", "ldms-suggest-poi-elasticsearch-1.json",
                "ldms-suggest-keyword-elasticsearch-1.json", "ldms-onetouchpois-elasticsearch-1.json")),
                new HashSet<>(Arrays.asList(done.list())));
        assertEquals(0, new File(work, "out/todo_" + DATE).list().length);
        EsTestNode.request("POST", "_refresh", null);
        assertEquals(10, count(INDEX + "_m/pois"));
        assertEquals(8, count(INDEX + "_suggest/autocompletepoi"));
        assertEquals(22, count(INDEX + "_suggest/autocompletekeyword"));
        assertEquals(2, count(INDEX + "_m_onetouchpoi/pois"));
    }

    @Test
    public void poiFileHoldsOneUpdatePairPerPoi() throws Exception {
        Map<String, Map<String, Object>> pois = docs("ldms-pois-elasticsearch-1.json", INDEX + "_m", "pois");
        assertEquals(10, pois.size());
        // refId 7231046 is never written.
        assertFalse(pois.containsKey(uuid("7231046")));

        Map<String, Object> airport = pois.get(uuid("1000001"));
        assertEquals("인천국제공항", airport.get("name"));
        assertEquals("제1여객터미널", airport.get("subName"));
        assertEquals("150101", map(airport.get("category")).get("subCode"));
        assertEquals("150101000", map(airport.get("kthCategory")).get("subCode"));
        assertEquals(37.56576, (Double) map(airport.get("wgs84Location")).get("lat"), 1e-5);
        assertEquals(126.97799, (Double) map(airport.get("wgs84Location")).get("lon"), 1e-5);
        assertEquals("032-741-0104", map(list(map(airport.get("tel")).get("representation")).get(0)).get("number"));
        assertEquals("0327410104,0327410000", airport.get("_allTels"));
        assertTrue(list(airport.get("searchKeywords")).contains("인천공항"));
        assertEquals(35.5, airport.get("point"));
        Map<String, Object> gate = map(list(airport.get("children")).get(0));
        assertEquals(Arrays.asList("1000002", "navi", 8999.0), Arrays.asList(gate.get("refId"), gate.get("type"), gate.get("naviRank")));

        // A child with one parent takes the parent's name; the emergency room ranks 3 below it.
        assertEquals("한빛병원 응급실", pois.get(uuid("1000007")).get("name"));
        Map<String, Object> hospital = pois.get(uuid("1000006"));
        assertEquals(2997.0, map(list(hospital.get("children")).get(0)).get("naviRank"));
        assertTrue(list(hospital.get("searchKeywords")).containsAll(Arrays.asList("한빛의료원(구)", "한빛의료원")));
        assertEquals(Arrays.asList("2024-01-01"), list(map(hospital.get("extension")).get("holidaysSet")));

        // A normal number fills the missing representation; a short RT row and a zero spot point
        // are dropped; an unmapped code gets the 99 KT category; an unknown code none.
        assertEquals("02-123-4567", map(list(map(pois.get(uuid("1000003")).get("tel")).get("representation")).get(0)).get("number"));
        assertNull(pois.get(uuid("1000004")).get("tel"));
        assertEquals(0.0, pois.get(uuid("1000004")).get("point"));
        assertEquals("991001000", map(pois.get(uuid("1000002")).get("kthCategory")).get("subCode"));
        assertNull(pois.get(uuid("1000009")).get("category"));
        assertEquals("opinet", pois.get(uuid("1000008")).get("permission"));
        assertEquals("parkingcloud", pois.get(uuid("1000005")).get("permission"));
        // A charger without charger types has no speed types either.
        for (Object charger : list(pois.get(uuid("1000005")).get("chargers"))) {
            assertEquals(map(charger).containsKey("chargingTypes"), map(charger).containsKey("speedTypes"));
        }
    }

    @Test
    public void suggestFilesHoldPoisCategoriesAndKeywords() throws Exception {
        Map<String, Map<String, Object>> suggestPois = docs("ldms-suggest-poi-elasticsearch-1.json", INDEX + "_suggest", "autocompletepoi");
        // Not: 1000009 (no category), 1000010 (excepted category 110105), 7231046.
        Set<String> expected = new HashSet<>();
        for (int i = 1; i <= 8; i++) {
            expected.add(uuid("100000" + i));
        }
        assertEquals(expected, suggestPois.keySet());
        assertEquals("인천국제공항 제1여객터미널", suggestPois.get(uuid("1000001")).get("name"));
        Map<String, Object> gas = suggestPois.get(uuid("1000008"));
        assertEquals(Arrays.asList(Arrays.asList("opinet"), Arrays.asList("m")), Arrays.asList(gas.get("include"), gas.get("exclude")));

        Map<String, Map<String, Object>> keywords = docs("ldms-suggest-keyword-elasticsearch-1.json", INDEX + "_suggest", "autocompletekeyword");
        Map<String, Set<Object>> sources = new HashMap<>();
        Map<String, String> ids = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : keywords.entrySet()) {
            sources.put((String) e.getValue().get("name"), new HashSet<>(list(e.getValue().get("source"))));
            ids.put((String) e.getValue().get("name"), e.getKey());
        }
        assertEquals(set("keyword", "category", "poi"), sources.get("카페"));
        assertEquals(set("keyword", "poi"), sources.get("스타벅스"));
        assertEquals(set("keyword", "poi"), sources.get("인천공항"));
        assertEquals(set("keyword", "category"), sources.get("공항"));
        assertEquals(set("poi", "category"), sources.get("주차장"));
        assertEquals(set("keyword"), sources.get("서울맛집"));
        assertEquals(set("category"), sources.get("출입구"));
        assertEquals(set("poi"), sources.get("한빛병원"));
        assertEquals(uuid("카페"), ids.get("카페"));
        assertEquals(uuid("1000006"), ids.get("한빛병원"));
        // Filtered sheet rows: a stop word, a leading symbol, a hit that is not a number.
        assertFalse(sources.containsKey("집") || sources.containsKey("#해시") || sources.containsKey("가나다"));
    }

    @Test
    public void oneTouchFileHoldsTheValidRows() throws Exception {
        Map<String, Map<String, Object>> oneTouch = docs("ldms-onetouchpois-elasticsearch-1.json", INDEX + "_m_onetouchpoi", "pois");
        assertEquals(2, oneTouch.size());
        Map<String, Object> level2 = oneTouch.get(uuid(uuid("1000001") + "2"));
        assertEquals(Arrays.asList("1000001", 2, "제1여객터미널 3층", "032-741-0104", Arrays.asList("T100")),
                Arrays.asList(level2.get("refId"), level2.get("level"), level2.get("displayName"), level2.get("tel"), level2.get("tags")));
        assertTrue(oneTouch.containsKey(uuid(uuid("1000001") + "1")));
        // Skipped: a bad level (logged), an unknown refId (counted invalid), a short row.
        assertTrue(log.contains("OneTouch POI has wrong level, id:" + uuid("1000003")));
        assertTrue(log.contains("OTCount:5, invalid:1, passed:4"));
    }

    @Test
    public void parseFlagsReachTheParser() throws Exception {
        File suggestOnly = new File(work, "suggestOnly");
        run(suggestOnly, "-parse", "-disableCreatePOI");
        assertEquals(set("ldms-suggest-poi-elasticsearch-1.json", "ldms-suggest-keyword-elasticsearch-1.json"), set((Object[]) suggestOnly.list()));

        // The reuse mode keeps poi_<date>.db/.ix in the source folder; a second run opens them.
        Set<Object> noOneTouch = set("ldms-pois-elasticsearch-1.json", "ldms-suggest-poi-elasticsearch-1.json", "ldms-suggest-keyword-elasticsearch-1.json");
        for (String out : new String[] {"reuse1", "reuse2"}) {
            run(new File(work, out), "-parse", "-disableCreateOneTouchPOI", "-reUseIndexValueResource");
            assertEquals(noOneTouch, set((Object[]) new File(work, out).list()));
        }
        assertTrue(new File(day, "poi_" + DATE + ".ix").exists());
    }

    private static String run(File out, String... options) throws Exception {
        out.mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), LDMSLoader.class.getName(),
                "-date", DATE, "-sourceDirectory", day.getPath(), "-esuri", EsTestNode.httpUri(), "-parsePath", out.getPath()));
        command.addAll(Arrays.asList(options));
        File logFile = new File(work, out.getName() + ".log");
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(logFile).start();
        assertEquals(0, p.waitFor());
        return new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
    }

    /** The documents of a sent bulk file by _id, checking each action's index and type and that _id is the doc's id. */
    private static Map<String, Map<String, Object>> docs(String file, String index, String type) throws IOException {
        List<String> lines = Files.readAllLines(new File(done, file).toPath(), StandardCharsets.UTF_8);
        Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
        for (int i = 0; i < lines.size(); i += 2) {
            Map<String, Object> action = map(MAPPER.readValue(lines.get(i), Map.class).get("update"));
            Map<String, Object> doc = map(MAPPER.readValue(lines.get(i + 1), Map.class).get("doc"));
            assertEquals(Arrays.asList(index, type, doc.get("id")), Arrays.asList(action.get("_index"), action.get("_type"), action.get("_id")));
            docs.put((String) action.get("_id"), doc);
        }
        return docs;
    }

    private static int count(String path) throws IOException {
        return (Integer) MAPPER.readValue(EsTestNode.request("GET", path + "/_count", null), Map.class).get("count");
    }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static Set<Object> set(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }
}
