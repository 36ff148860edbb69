/*
 * Tests two index jobs against a shared test Elasticsearch node. A one-time setup copies the
 * sample day into a temporary work folder, appends rows, and has LDMSLoader parse and send it.
 * Each test then starts its main class in a child JVM whose working folder is that work folder, so
 * files the child writes, such as landmarks-1.json, are read back from there. The tests share the
 * static work folder, the logs and output files in it and the source index, and the class declares
 * no run order.
 */
package com.kt.geo.search.poi.processor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.geo.search.poi.processor.EsTestNode;
import com.kt.geo.search.poi.processor.LDMSLoader;

/**
 * MakeLandMarkPOIs and POIStatusSync, each in a child JVM, on an index made by LDMSLoader
 * -parseAndSend from the sample day plus a refId starting with KT (mandatory category 030101) and a
 * STATUS row for each of 1000001-1000008.
 */
public class LandmarkAndStatusSyncTest {
    /**
     * One Jackson mapper reads both the bulk file's entries and the node's JSON replies.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Index the tests read from as their source; the setup's loader run is expected to fill it.
     */
    private static final String SOURCE = "lmsource_m";
    /**
     * Temporary work folder, set once in setup and used as every child JVM's working folder and
     * log location.
     */
    private static File work;

    @BeforeClass
    public static void parseAndSendTheDay() throws Exception {
        work = Files.createTempDirectory("landmark").toFile();
        File day = new File(work, "day");
        day.mkdirs();
        new File(work, "out").mkdirs();
        // Copied rather than used in place, so the appended rows never alter the test resources.
        File source = new File(LandmarkAndStatusSyncTest.class.getResource("/day/20240101").toURI());
        for (File f : source.listFiles()) {
            Files.copy(f.toPath(), new File(day, f.getName()).toPath());
        }
        // Adds a POI whose refId starts with KT; the row ends with its own newline so later
        // appends start on a line of their own.
        append(new File(day, "AMPOI_PM_20240101.txt"), "KT1000011|한빛아파트|||030101||서울특별시|종로구|연건동|||1111016600||"
                + "111104100001|대학로|105|955650.0|1953650.0|||||100|0000000000|F|B|I|20240101093000\n");
        for (int i = 1; i <= 8; i++) {
            // Gives 1000001 to 1000008 a STATUS row whose value is S plus the same digit, e.g. S3
            // for 1000003; the status sync test expects exactly that value in each document's
            // extension.
            append(new File(day, "AMPOI_PA_20240101.txt"), "S" + i + "|100000" + i + "|STATUS|1|S" + i + "||I|20240101\n");
        }
        run(LDMSLoader.class, "-date", "20240101", "-sourceDirectory", day.getPath(), "-esuri", EsTestNode.httpUri(),
                "-parsePath", new File(work, "out").getPath(), "-parseAndSend", "-disableApplyAlias",
                "-disableCreateOneTouchPOI", "-indexRename", "lmsource");
        // Refresh so the sent documents are searchable before any test queries the index.
        EsTestNode.request("POST", "_refresh", null);
    }

    @Test
    public void landmarkFileHoldsTheQualifyingPoisAndLoadsBack() throws Exception {
        // Listed: 1000006 (mandatory category 030101) excepted; 1000004 (스타벅스, category 050102) included.
        File lists = new File(work, "lists");
        lists.mkdirs();
        Files.write(new File(lists, "landmark-exceptId.list").toPath(), "1000006\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(lists, "landmark-includeId.list").toPath(), "1000004\n".getBytes(StandardCharsets.UTF_8));
        // The query finds 1000001, 1000003, 1000006 and 1000004, not KT1000011.
        assertTrue(run(lists.getPath() + File.pathSeparator, MakeLandMarkPOIs.class, SOURCE, "lmdest").contains("Total:4"));

        File file = new File(work, "landmarks-1.json");
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        Set<Object> refIds = new HashSet<>();
        // Each written POI takes four entries, two action and document pairs: entry i+1 holds the
        // document with its refId, entry i+3 the landmark upsert.
        for (int i = 0; i < lines.size(); i += 4) {
            refIds.add(map(map(MAPPER.readValue(lines.get(i + 1), Map.class).get("doc"))).get("refId"));
            assertEquals("{\"doc\":{\"landmark\":true},\"doc_as_upsert\":true}", lines.get(i + 3));
        }
        // 1000001: mandatory category 150101; 1000003: category 050101 with point 12.
        assertEquals(new HashSet<>(Arrays.asList("1000001", "1000003")), refIds);

        // Posting the file unchanged as a bulk body shows it is valid bulk input; two POIs times
        // two actions give the four items.
        Map<String, Object> bulk = MAPPER.readValue(EsTestNode.request("POST", "_bulk?refresh=true", Files.readAllBytes(file.toPath())), Map.class);
        assertEquals(false, bulk.get("errors"));
        assertEquals(4, ((List<?>) bulk.get("items")).size());
        // One pair lands in the destination index with the pattern override, the other marks the
        // source document as a landmark.
        assertEquals("LANDMARK_ONLY", source("lmdest", "1000001").get("patternOverride"));
        assertEquals(true, source(SOURCE, "1000003").get("landmark"));
    }

    @Test
    public void groupScoreAppliesAndAPoiWithoutCategoryIsWritten() throws Exception {
        // 1000001's sub category 150101 has a group score and no score of its own.
        File lists = new File(work, "groupLists");
        lists.mkdirs();
        Files.write(new File(lists, "landmark-baseGroupScore.list").toPath(), "150101:3.5\n".getBytes(StandardCharsets.UTF_8));
        // The document id is the same name-based UUID the helpers derive, and refresh=true makes
        // it visible to the child run at once.
        EsTestNode.request("PUT", SOURCE + "/pois/" + uuid("NOCAT1") + "?refresh=true",
                ("{\"id\":\"" + uuid("NOCAT1") + "\",\"refId\":\"NOCAT1\",\"name\":\"무분류\"}").getBytes(StandardCharsets.UTF_8));
        // The trailing refIds limit the run to those two POIs, as the expected map below holds
        // exactly them.
        run(lists.getPath() + File.pathSeparator, MakeLandMarkPOIs.class, SOURCE, "groupdest", "1000001", "NOCAT1");

        Map<Object, Object> baseScores = new HashMap<>();
        List<String> lines = Files.readAllLines(new File(work, "landmarks-1.json").toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i += 4) {
            Map<String, Object> doc = map(MAPPER.readValue(lines.get(i + 1), Map.class).get("doc"));
            baseScores.put(doc.get("refId"), doc.get("baseScore"));
        }
        Map<Object, Object> expected = new HashMap<>();
        expected.put("1000001", 3.5);
        // NOCAT1 has no category, so no group score applies, yet it is still written, with a base
        // score of 1.0.
        expected.put("NOCAT1", 1.0);
        assertEquals(expected, baseScores);
    }

    @Test
    public void statusSyncCopiesTheStatusIntoExistingDocuments() throws Exception {
        // The destination lacks 1000001: its update finds no document.
        for (int i = 2; i <= 8; i++) {
            // Creates documents for 1000002 to 1000008 only, each holding nothing but its id, so
            // the sync has something to update.
            EsTestNode.request("PUT", "statusdest/pois/" + uuid("100000" + i), ("{\"id\":\"" + uuid("100000" + i) + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        run(POIStatusSync.class, "statusdest", SOURCE);

        for (int i = 2; i <= 8; i++) {
            assertEquals(Collections.singletonMap("status", "S" + i), source("statusdest", "100000" + i).get("extension"));
        }
        // The sync only updates: no document for 1000001 may have been created.
        assertFalse(EsTestNode.request("GET", "statusdest/pois/" + uuid("1000001"), null).contains("\"found\":true"));
    }

    private static void run(Class<?> main, String... args) throws Exception {
        run("", main, args);
    }

    /**
     * Starts the main class with the same class path, optionally prefixed, and points its es.hosts
     * at the test node's transport port. It merges stderr into a log named after the class,
     * asserts exit code 0 and returns the log text; a later run of the same class overwrites that
     * log.
     */
    private static String run(String classPathPrefix, Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("java", "-Des.hosts=localhost:" + EsTestNode.transportPort(),
                "-cp", classPathPrefix + System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        File log = new File(work, main.getSimpleName() + ".log");
        Process p = new ProcessBuilder(command).directory(work).redirectErrorStream(true).redirectOutput(log).start();
        assertEquals(0, p.waitFor());
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Fetches a document by the UUID of its refId and returns its _source map.
     */
    private static Map<String, Object> source(String index, String refId) throws IOException {
        return map(MAPPER.readValue(EsTestNode.request("GET", index + "/pois/" + uuid(refId), null), Map.class).get("_source"));
    }

    private static void append(File file, String line) throws IOException {
        Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    /**
     * Name-based (MD5, version 3) UUID of the refId's UTF-8 bytes, so the same refId always yields
     * the same document id, both when writing and when reading.
     */
    private static String uuid(String refId) {
        return UUID.nameUUIDFromBytes(refId.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Unchecked cast for the raw maps Jackson returns when reading into Map.class.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }
}
