/*
 * Runs LDMSLoader as a separate java process on copies of a sample day folder, with the single
 * in-JVM node from EsTestNode as target. It then checks the bulk files written and, after
 * -parseAndSend, the document counts the node holds. The class setup runs one -parseAndSend over
 * the day. Most tests read that run's done_ folder and log, while the others run their own parse
 * into fresh output folders under the same temporary work directory. Each bulk file is read as
 * pairs of update-action and doc lines. Ids are expected to be name-based UUIDs of refIds or
 * keyword texts.
 */
package com.kt.geo.search.poi.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.geo.search.poi.processor.poi.Factory;

/**
 * LDMSLoader -parse / -parseAndSend on the day folder src/test/resources/day/20240101, each run in
 * a child JVM because LDMSLoader keeps its options in static fields.
 */
public class LDMSLoaderParseTest {
    /**
     * Bulk lines and _count responses are read into plain maps, so JSON integers come back as
     * Integer and decimals as Double, and the assertions compare against those exact types (2 for
     * a level, 8999.0 for a naviRank).
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DATE = "20240101";
    /** -indexRename in mixed case: the indices and every bulk line use it lowercased. */
    private static final String RENAME = "LdmsParse";
    /**
     * Must equal RENAME lowercased; the index names checked below are built from it with the
     * suffixes _m, _suggest and _m_onetouchpoi.
     */
    private static final String INDEX = "ldmsparse";

    /**
     * State shared by every test: the temporary root, the working copy of the sample day, the
     * setup run's done_ folder and that run's log text.
     */
    private static File work;
    private static File day;
    private static File done;
    private static String log;

    @BeforeClass
    public static void parseAndSendTheDay() throws Exception {
        work = Files.createTempDirectory("ldms-parse").toFile();
        day = new File(work, "day");
        day.mkdirs();
        // Turning the resource URL into a File works only while the test resources are a plain
        // directory on the classpath, not inside a jar.
        File source = new File(LDMSLoaderParseTest.class.getResource("/day/" + DATE).toURI());
        for (File f : source.listFiles()) {
            Files.copy(f.toPath(), new File(day, f.getName()).toPath());
        }
        // The one-touch file is named after -indexRename.
        Files.copy(new File(source, "AMPOI_OT_" + DATE + ".txt").toPath(), new File(day, "AMPOI_OT_" + RENAME + ".txt").toPath());
        // run asserts exit code 0 and returns the child's combined stdout and stderr.
        log = run(new File(work, "out"), "-parseAndSend", "-disableApplyAlias", "-indexRename", RENAME);
        done = new File(work, "out/done_" + DATE);
    }

    @Test
    public void parseAndSendLoadsEveryBulkFile() throws Exception {
        // All four kinds carry the suffix -1: at the default bucket size the sample day fits in
        // one file each.
        assertEquals(new HashSet<>(Arrays.asList("ldms-pois-elasticsearch-1.json", "ldms-suggest-poi-elasticsearch-1.json",
                "ldms-suggest-keyword-elasticsearch-1.json", "ldms-onetouchpois-elasticsearch-1.json")),
                new HashSet<>(Arrays.asList(done.list())));
        assertEquals(0, new File(work, "out/todo_" + DATE).list().length);
        // A refresh makes the bulk-loaded documents visible to _count; without it the counts below
        // could still be 0.
        EsTestNode.request("POST", "_refresh", null);
        assertEquals(10, count(INDEX + "_m/pois"));
        assertEquals(8, count(INDEX + "_suggest/autocompletepoi"));
        assertEquals(22, count(INDEX + "_suggest/autocompletekeyword"));
        assertEquals(2, count(INDEX + "_m_onetouchpoi/pois"));
    }

    @Test
    public void poiFileHoldsOneUpdatePairPerPoi() throws Exception {
        // docs also asserts that every action names this index and type and uses the doc's id as
        // _id, so each map entry below is keyed by uuid(refId).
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
        // All the airport's numbers, digits only and joined by commas.
        assertEquals("0327410104,0327410000", airport.get("_allTels"));
        assertTrue(list(airport.get("searchKeywords")).contains("인천공항"));
        assertEquals(35.5, airport.get("point"));
        Map<String, Object> gate = map(list(airport.get("children")).get(0));
        // The child is held as refId, type and naviRank; naviRank is read as a Double because the
        // JSON writes it with a decimal point.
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
            // For each charger, either both keys are present or both are absent.
            assertEquals(map(charger).containsKey("chargingTypes"), map(charger).containsKey("speedTypes"));
        }
    }

    @Test
    public void suggestFilesHoldPoisCategoriesAndKeywords() throws Exception {
        Map<String, Map<String, Object>> suggestPois = docs("ldms-suggest-poi-elasticsearch-1.json", INDEX + "_suggest", "autocompletepoi");
        // Not: 1000009 (no category), 1000010 (excepted category 110105), 7231046.
        Set<String> expected = new HashSet<>();
        // Builds the ids of refIds 1000001 to 1000008; "100000" + i stays seven digits only while
        // i is below 10.
        for (int i = 1; i <= 8; i++) {
            expected.add(uuid("100000" + i));
        }
        assertEquals(expected, suggestPois.keySet());
        // The suggest name joins the POI's name and subName with one space.
        assertEquals("인천국제공항 제1여객터미널", suggestPois.get(uuid("1000001")).get("name"));
        Map<String, Object> gas = suggestPois.get(uuid("1000008"));
        // The gas station is expected to be shown to opinet only and hidden from m.
        assertEquals(Arrays.asList(Arrays.asList("opinet"), Arrays.asList("m")), Arrays.asList(gas.get("include"), gas.get("exclude")));

        Map<String, Map<String, Object>> keywords = docs("ldms-suggest-keyword-elasticsearch-1.json", INDEX + "_suggest", "autocompletekeyword");
        // Both maps are keyed by keyword text, which assumes each name appears in one keyword
        // document only; a repeat would overwrite the earlier entry.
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
        // A keyword with no POI source is keyed by uuid of its text, while a keyword that comes
        // from a POI takes that POI's id.
        assertEquals(uuid("카페"), ids.get("카페"));
        assertEquals(uuid("1000006"), ids.get("한빛병원"));
        // Filtered sheet rows: a stop word, a leading symbol, a hit that is not a number.
        assertFalse(sources.containsKey("집") || sources.containsKey("#해시") || sources.containsKey("가나다"));
    }

    @Test
    public void oneTouchFileHoldsTheValidRows() throws Exception {
        Map<String, Map<String, Object>> oneTouch = docs("ldms-onetouchpois-elasticsearch-1.json", INDEX + "_m_onetouchpoi", "pois");
        assertEquals(2, oneTouch.size());
        // A one-touch id is the uuid of the POI's uuid followed by the level, e.g.
        // uuid(uuid("1000001") + "2") for level 2.
        Map<String, Object> level2 = oneTouch.get(uuid(uuid("1000001") + "2"));
        assertEquals(Arrays.asList("1000001", 2, "제1여객터미널 3층", "032-741-0104", Arrays.asList("T100")),
                Arrays.asList(level2.get("refId"), level2.get("level"), level2.get("displayName"), level2.get("tel"), level2.get("tags")));
        assertTrue(oneTouch.containsKey(uuid(uuid("1000001") + "1")));
        // Skipped: a bad level (logged), an unknown refId (counted invalid), a short row.
        assertTrue(log.contains("OneTouch POI has wrong level, id:" + uuid("1000003")));
        // The log text is matched exactly, so rewording these messages breaks the test.
        assertTrue(log.contains("OTCount:5, invalid:1, passed:4"));
    }

    @Test
    public void parseFlagsReachTheParser() throws Exception {
        File suggestOnly = new File(work, "suggestOnly");
        run(suggestOnly, "-parse", "-disableCreatePOI");
        assertEquals(set("ldms-suggest-poi-elasticsearch-1.json", "ldms-suggest-keyword-elasticsearch-1.json"), set((Object[]) suggestOnly.list()));

        // The reuse mode keeps poi_<date>.db/.ix in the source folder; a second run opens them.
        Set<Object> noOneTouch = set("ldms-pois-elasticsearch-1.json", "ldms-suggest-poi-elasticsearch-1.json", "ldms-suggest-keyword-elasticsearch-1.json");
        // Both runs use the shared day folder: the first is expected to write poi_<date>.db/.ix
        // there, and the second to open them and give the same three files.
        for (String out : new String[] {"reuse1", "reuse2"}) {
            run(new File(work, out), "-parse", "-disableCreateOneTouchPOI", "-reUseIndexValueResource");
            assertEquals(noOneTouch, set((Object[]) new File(work, out).list()));
        }
        assertTrue(new File(day, "poi_" + DATE + ".ix").exists());
    }

    @Test
    public void childrenRulesAndRepeatedKeywords() throws Exception {
        File source = copyOfTheDay("rules");
        // Category row for sub code 220108, so the new passage POI has a category.
        append(source, "AMPOI_CA_" + DATE + ".txt", "220108|시설|출입시설|연결통로||||");
        // Shared tail of the two new PM rows, everything after the category code column.
        String row = "||서울특별시|종로구|연건동|||1111016600||111104100001|대학로|101|955520.0|1953520.0|||||40|0000000000|F|B|I|20240101093000";
        append(source, "AMPOI_PM_" + DATE + ".txt", "1000011|연결통로|||220108" + row, "1000012|정문|||220106" + row);
        // The hospital's passage (sub code 220108) and gate (middle code 2201); a cafe whose parent
        // has no category.
        append(source, "AMPOI_PC_" + DATE + ".txt", "3|1000006|1000011|1|P|I|20240101", "4|1000006|1000012|1|P|I|20240101",
                "5|1000009|1000003|1|P|I|20240101");
        // A Latin keyword twice, in two cases: the first row is kept. The sheet is a real .xlsx.
        File sheet = new File(source, "SearchDataRankList_" + DATE + ".xlsx");
        // The sample sheet's bytes are read as the older binary workbook format and rewritten as a
        // real XSSF file under the same name, so this run reads an .xlsx.
        try (HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(Files.readAllBytes(sheet.toPath())));
             XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet rows = workbook.createSheet();
            for (Row xlsRow : xls.getSheetAt(0)) {
                Row r = rows.createRow(xlsRow.getRowNum());
                for (Cell cell : xlsRow) {
                    // Every cell is written back as a string cell, whatever its original cell
                    // type.
                    r.createCell(cell.getColumnIndex()).setCellValue(cell.toString());
                }
            }
            // Two rows appended below the last row, with the same Latin keyword in two cases; the
            // first row's 500 is expected to win.
            String[][] added = {{"10", "KFC", "500"}, {"11", "kfc", "300"}};
            for (String[] cells : added) {
                Row r = rows.createRow(rows.getLastRowNum() + 1);
                for (int c = 0; c < cells.length; c++) {
                    r.createCell(c).setCellValue(cells[c]);
                }
            }
            try (OutputStream os = Files.newOutputStream(sheet.toPath())) {
                workbook.write(os);
            }
        }
        File out = new File(work, "rulesOut");
        // No -indexRename here, so the index prefix is the date, as the docs calls below expect.
        assertEquals(0, exitCode(LDMSLoader.class, source, out, "-parse", "-disableCreateOneTouchPOI"));

        Map<String, Map<String, Object>> pois = docs(new File(out, "ldms-pois-elasticsearch-1.json"), DATE + "_m", "pois");
        Map<Object, List<Object>> children = new HashMap<>();
        for (Object child : list(pois.get(uuid("1000006")).get("children"))) {
            children.put(map(child).get("refId"), Arrays.asList(map(child).get("type"), map(child).get("naviRank")));
        }
        // The hospital's passage and gate are both navi children, at 2994 and 2995.
        assertEquals(Arrays.asList("navi", 2994.0), children.get("1000011"));
        assertEquals(Arrays.asList("navi", 2995.0), children.get("1000012"));
        // 1000009 has no category, so its child 1000003 is expected as a normal child.
        assertEquals("normal", map(list(pois.get(uuid("1000009")).get("children")).get(0)).get("type"));

        Map<String, Map<String, Object>> keywords = docs(new File(out, "ldms-suggest-keyword-elasticsearch-1.json"), DATE + "_suggest", "autocompletekeyword");
        // The keyword id is the uuid of the lowercased text.
        assertEquals(500.0, keywords.get(uuid("kfc")).get("hit"));
    }

    @Test
    public void bulkFilesStayUtf8AfterARollover() throws Exception {
        File out = new File(work, "buckets");
        // SmallBuckets cuts every bulk file at two documents and runs with EUC-KR as the default
        // charset.
        assertEquals(0, exitCode(SmallBuckets.class, copyOfTheDay("bucketsDay"), out, "-parse"));
        for (String rolledOver : new String[] {"pois", "suggest-poi", "suggest-keyword", "onetouchpois"}) {
            assertTrue(new File(out, "ldms-" + rolledOver + "-elasticsearch-2.json").exists());
        }
        for (File f : out.listFiles()) {
            // REPORT makes the decoder throw on any malformed byte, which fails the test, so each
            // file must be strict UTF-8 even when the default charset is EUC-KR.
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(Files.readAllBytes(f.toPath())));
        }
    }

    @Test
    public void failuresEndTheParseWithAnError() throws Exception {
        // No spot point file.
        File noSpot = copyOfTheDay("noSpot");
        assertTrue(new File(noSpot, "AMPOI_SPOTPOINT_" + DATE + ".csv").delete());
        // Exit code 1 is expected when the spot point file is missing.
        assertEquals(1, exitCode(LDMSLoader.class, noSpot, new File(work, "noSpotOut"), "-parse"));
        // The keyword bulk file cannot be written: a folder has its name.
        File out = new File(work, "keywordUnwritable");
        // A directory created at the bulk file's path makes the file impossible to write.
        assertTrue(new File(out, "ldms-suggest-keyword-elasticsearch-1.json").mkdirs());
        assertEquals(1, exitCode(LDMSLoader.class, copyOfTheDay("keywordUnwritable-day"), out, "-parse"));
    }

    private static String run(File out, String... options) throws Exception {
        // Reads the log from work/<out folder name>.log, so each run's output folder needs a name
        // unique within the work directory, or an earlier log is overwritten.
        assertEquals(0, exitCode(LDMSLoader.class, day, out, options));
        return new String(Files.readAllBytes(new File(work, out.getName() + ".log").toPath()), StandardCharsets.UTF_8);
    }

    /** Runs main (LDMSLoader or SmallBuckets) on the source folder in a child JVM; its log goes to work/<out>.log. */
    private static int exitCode(Class<?> main, File source, File out, String... options) throws Exception {
        out.mkdirs();
        // The child gets the test's own classpath, the fixed options and then the caller's
        // options, and points at the test node's HTTP URI, starting the node on first use.
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), main.getName(),
                "-date", DATE, "-sourceDirectory", source.getPath(), "-esuri", EsTestNode.httpUri(), "-parsePath", out.getPath()));
        command.addAll(Arrays.asList(options));
        if (main == SmallBuckets.class) {
            // A Korean host's default charset.
            command.add(1, "-Dfile.encoding=EUC-KR");
        }
        File logFile = new File(work, out.getName() + ".log");
        // stderr is merged into the log file, and waitFor blocks with no timeout until the child
        // exits.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(logFile).start();
        return p.waitFor();
    }

    /** A copy of the sample day in work/<name>, without the map files of the reuse mode. */
    private static File copyOfTheDay(String name) throws IOException {
        File copy = new File(work, name);
        copy.mkdirs();
        for (File f : day.listFiles()) {
            // The poi_ files left in the shared day by the reuse runs are skipped, so every copy
            // starts without them whatever order the tests run in.
            if (f.isFile() && !f.getName().startsWith("poi_")) {
                Files.copy(f.toPath(), new File(copy, f.getName()).toPath());
            }
        }
        return copy;
    }

    private static void append(File dir, String file, String... lines) throws IOException {
        Files.write(new File(dir, file).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    /** LDMSLoader with two documents a bulk file, so that the sample day rolls over to new files. */
    public static class SmallBuckets {
        public static void main(String... args) throws Exception {
            // The static field is changed before LDMSLoader.main runs in the same child JVM, so
            // the whole parse sees a bucket size of 2.
            Field bucket = Factory.class.getDeclaredField("FILE_BUCKET_SIZE");
            bucket.setAccessible(true);
            bucket.setInt(null, 2);
            LDMSLoader.main(args);
        }
    }

    /** The documents of a sent bulk file by _id, checking each action's index and type and that _id is the doc's id. */
    private static Map<String, Map<String, Object>> docs(String file, String index, String type) throws IOException {
        return docs(new File(done, file), index, type);
    }

    private static Map<String, Map<String, Object>> docs(File file, String index, String type) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
        // Lines come in pairs, an update action followed by its doc line; an odd line count throws
        // on the last read.
        for (int i = 0; i < lines.size(); i += 2) {
            Map<String, Object> action = map(MAPPER.readValue(lines.get(i), Map.class).get("update"));
            Map<String, Object> doc = map(MAPPER.readValue(lines.get(i + 1), Map.class).get("doc"));
            assertEquals(Arrays.asList(index, type, doc.get("id")), Arrays.asList(action.get("_index"), action.get("_type"), action.get("_id")));
            docs.put((String) action.get("_id"), doc);
        }
        return docs;
    }

    private static int count(String path) throws IOException {
        // The count field of the _count response for index/type.
        return (Integer) MAPPER.readValue(EsTestNode.request("GET", path + "/_count", null), Map.class).get("count");
    }

    private static String uuid(String name) {
        // A type-3 (MD5) name-based UUID of the UTF-8 bytes, matching how the test expects
        // document ids to be made.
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
