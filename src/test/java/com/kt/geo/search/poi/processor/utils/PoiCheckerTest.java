package com.kt.geo.search.poi.processor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.geo.search.poi.processor.EsTestNode;

/**
 * PoiChecker in a child JVM (RuleUtil.results is static) with the shipped rules/ folder, on the
 * sample day with, in its PM, RT, PA and AL files, a nameless PM row reusing refId 1000003, an RT row
 * reusing T1 with a bad number, an RT row with an excepted number, and without the PA STATUS and
 * HOLIDAYS rows.
 */
public class PoiCheckerTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsDuplicatesRuleViolationsAndMissingCodes() throws Exception {
        File day = sampleDay();
        copy(day, "PM", "1000003||||050101||||||||||||953898.32|1952009.37");
        copy(day, "RT", "T1|1000006|N|02-12", "T5|1000006|N|1588-1234");
        copy(day, "PA");
        copy(day, "AL");
        String esuri = EsTestNode.httpUri().replaceAll("/$", "");
        assertEquals(0, check(day, new File(tmp.getRoot(), "check.log")));

        File results = new File(day, "results");
        Map<String, Object> ids = MAPPER.readValue(new File(results, "poi_id.json"), Map.class);
        assertTrue(((String) ids.remove("date")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(counts("PM", 1, "RT", 1, "PA", 0, "AL", 0), ids);

        Map<String, Object> integrity = MAPPER.readValue(new File(results, "poi_integrity.json"), Map.class);
        // The five-digit category 50102 of 1000004 and 1588-1234 are excepted.
        assertEquals(counts("PM_1_required", 1, "PM_4_format", 0, "PM_16_number", 0, "PM_17_number", 0,
                "RT_3_format", 1, "PA_2_format", 0, "AL_3_required", 0), without(integrity, "date"));
        assertEquals("HOLIDAYS\nSTATUS\n", new String(Files.readAllBytes(new File(results, "poi_codes.json").toPath()), StandardCharsets.UTF_8));

        // The integrity document is the last one posted under today's id.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        Map<String, Object> doc = MAPPER.readValue(new URL(esuri + "/poicheck/results/" + today), Map.class);
        assertEquals(integrity, doc.get("_source"));
    }

    @Test
    public void stopsWhenARequiredFileIsMissing() throws Exception {
        File day = sampleDay();
        new File(day, "AMPOI_PC_20240101.txt").delete();

        File log = new File(tmp.getRoot(), "missing.log");
        assertEquals(0, check(day, log));
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("AMPOI_PC_20240101.txt is not exist!!!"));
        assertEquals(0, new File(day, "results").list().length);
    }

    /** Runs PoiChecker on the day with the shipped rules/ folder; its output goes to the log. */
    private static int check(File day, File log) throws Exception {
        return new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), PoiChecker.class.getName(),
                "-date", "20240101", "-sourceDir", day.getPath(), "-ruleDir", new File("rules").getAbsolutePath(),
                "-esuri", EsTestNode.httpUri().replaceAll("/$", "")).redirectErrorStream(true).redirectOutput(log).start().waitFor();
    }

    /** A copy of the sample day, which holds every file of rules/must_have_files.txt. */
    private File sampleDay() throws Exception {
        File day = tmp.newFolder("20240101");
        for (File f : new File("src/test/resources/day/20240101").listFiles()) {
            Files.copy(f.toPath(), new File(day, f.getName()).toPath());
        }
        return day;
    }

    /** The sample day's file of the code, without its STATUS and HOLIDAYS rows, with the extra rows appended. */
    private static void copy(File day, String code, String... extra) throws Exception {
        String name = "AMPOI_" + code + "_20240101.txt";
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File("src/test/resources/day/20240101", name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.contains("|STATUS|") && !line.contains("|HOLIDAYS|")) {
                lines.add(line);
            }
        }
        lines.addAll(Arrays.asList(extra));
        Files.write(new File(day, name).toPath(), lines, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> counts(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> without(Map<String, Object> map, String key) {
        Map<String, Object> copy = new HashMap<>(map);
        copy.remove(key);
        return copy;
    }
}
