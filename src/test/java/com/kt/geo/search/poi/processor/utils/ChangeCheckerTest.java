package com.kt.geo.search.poi.processor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.geo.search.poi.processor.EsTestNode;

/**
 * ChangeChecker in a child JVM with the address stand-in's sample data. Previous day: the sample
 * day 20240101. Current day 20240102: the sample with the files of change/20240102 laid over it,
 * where 1000010 is deleted, 1000011 added (with a collector), 1000004 renamed and given a house
 * number outside every parcel, 1000005 given a house number and the badm of the parcel it lies in,
 * 1000008 moved 300 m, tag S100 moved from the parking lot's category to the gas station's, and
 * 1000006's STATUS changed and its HOLIDAYS dropped.
 */
public class ChangeCheckerTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsTheChangesBetweenTwoDays() throws Exception {
        File previous = day("20240101");
        File current = day("20240102");
        String esuri = EsTestNode.httpUri().replaceAll("/$", "");

        Process p = new ProcessBuilder("java", "-DaddressService.dataDir=" + new File("stubs/address-service/data").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), ChangeChecker.class.getName(),
                "-currentPOIPath", current.getPath(), "-currentPOIdate", "20240102",
                "-previousPOIPath", previous.getPath(), "-previousPOIdate", "20240101", "-esuri", esuri)
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "change.log")).start();
        assertEquals(0, p.waitFor());

        File results = new File(current, "results");
        Map<String, Object> change = MAPPER.readValue(new File(results, "poi_change.json"), Map.class);
        // Updated: 1000004, 1000005, 1000006 and 1000008.
        assertEquals(Arrays.asList(11, 1, 6, 4, 1), Arrays.asList(change.get("defaultCntAll"), change.get("defaultCntAdd"),
                change.get("defaultCntNotUpdate"), change.get("defaultCntUpdate"), change.get("defaultCntDelete")));
        assertEquals(Arrays.asList(9, 1), Arrays.asList(change.get("centralCoord10m"), change.get("centralCoord500m")));
        // 1000004 lies in no parcel; 1000005's parcel has its badm.
        assertEquals(1, change.get("addressBasedAccuracy"));

        List<String> ac = lines(results, "AC.txt");
        assertTrue(ac.contains("[AC],code:COLLECTOR,name:collector,all:4,new:1,same:3,update:0,delete:0"));
        assertTrue(ac.contains("[AC],code:HOLIDAYS,name:holidays,all:0,new:0,same:0,update:0,delete:1"));
        assertTrue(ac.contains("[AC],code:STATUS,name:status,all:1,new:0,same:0,update:1,delete:0"));
        assertEquals(Arrays.asList("[GIS],Tag:주차,code:S100,new:1,same:0,delete:0"), lines(results, "GIS.txt"));
        assertTrue(lines(results, "Category.txt").contains("[Category],Name:음식/카페/카페,subCode:050101,new:1,same:2,delete:0"));

        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        Map<String, Object> doc = MAPPER.readValue(new URL(esuri + "/poicheck/results/" + today), Map.class);
        assertEquals(change, doc.get("_source"));
    }

    /** A copy of the sample day under the date's names, with the date's changed files laid over it. */
    private File day(String date) throws Exception {
        File day = tmp.newFolder(date);
        for (File f : new File("src/test/resources/day/20240101").listFiles()) {
            Files.copy(f.toPath(), new File(day, f.getName().replace("20240101", date)).toPath());
        }
        File changed = new File("src/test/resources/change", date);
        if (changed.isDirectory()) {
            for (File f : changed.listFiles()) {
                Files.copy(f.toPath(), new File(day, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return day;
    }

    /** ChangeChecker writes its reports in the default charset. */
    private static List<String> lines(File dir, String name) throws Exception {
        return Files.readAllLines(new File(dir, name).toPath(), Charset.defaultCharset());
    }
}
