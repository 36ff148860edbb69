/*
 * Runs ShpSidoLoader in child JVMs. The parse test feeds it a bund_sido.txt of
 * code|name|type|GeoJSON MultiPolygon lines and checks the bulk file it writes: one update action
 * and one document per named record, with coordinates converted to longitude and latitude. The
 * send test points at a port where nothing listens. The alias test creates indices by hand on the
 * test node, then runs the send step twice for one day and once for the next.
 */
package com.kt.geo.search.poi.processor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kt.geo.search.poi.processor.EsTestNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class ShpSidoLoaderTest {

    @Test
    public void parseConvertsBoundariesToWgs84AndSkipsIncompleteRecords() throws Exception {
        Path dir = Files.createTempDirectory("shp");
        Files.write(dir.resolve("bund_sido.txt"), Arrays.asList(
                "11|서울|SIDO|{\"type\":\"MultiPolygon\",\"coordinates\":[[[[1000000,2000000],[953898.32,1952009.37],"
                        + "[1000000,1952009.37],[1000000,2000000]]]]}",
                "36||SIDO|{\"type\":\"MultiPolygon\",\"coordinates\":[[[[1000000,2000000],[1000001,2000000],[1000000,2000000]]]]}",
                "42|강원|SIDO|{\"type\":\"MultiPolygon\",\"coordinates\":[[[[1000000,2000000],[1000100,2000000],[1000000,2000000]]],"
                        + "[[[953898.32,1952009.37],[953998.32,1952009.37],[953898.32,1952009.37]]]]}"),
                StandardCharsets.UTF_8);
        // The data folder property and the working folder both point at the temp folder; parsing
        // needs no server, so the esuri names port 1.
        Process p = new ProcessBuilder("java", "-DaddressService.dataDir=" + dir, "-cp", System.getProperty("java.class.path"),
                ShpSidoLoader.class.getName(), "-parse", "-date", "20240101", "-esuri", "http://localhost:1/")
                .directory(dir.toFile()).inheritIO().start();
        assertEquals(0, p.waitFor());

        List<String> lines = Files.readAllLines(new File(dir.toFile(), "shp-bund-elasticsearch-0.json").toPath(), StandardCharsets.UTF_8);
        // Three records, of which 36 has an empty name, so two records of two lines each remain.
        assertEquals("the record without a name is skipped", 4, lines.size());
        // Each record becomes an update on the day's index, with the sido code as document id.
        assertEquals("{ \"update\" : { \"_index\" : \"shp_bund_20240101\", \"_id\" : \"11\" } }", lines.get(0));

        JSONParser parser = new JSONParser();
        JSONObject doc = (JSONObject) ((JSONObject) parser.parse(lines.get(1))).get("doc");
        assertEquals("서울", doc.get("name"));
        // coordinates[0][0] is the outer ring of the first polygon.
        JSONArray ring = (JSONArray) ((JSONArray) ((JSONArray) ((JSONObject) doc.get("polygon")).get("coordinates")).get(0)).get(0);
        assertEquals(4, ring.size());
        // Expected conversions: 1000000,2000000 gives 127.5, 38.0, and 953898.32,1952009.37 gives
        // 126.97797, 37.56630.
        assertPoint(127.5, 38.0, ring.get(0));
        assertPoint(126.97797, 37.56630, ring.get(1));
        assertEquals("the ring stays closed", ring.get(0), ring.get(3));

        // The fourth list entry is the document of record 42, and both of its polygons are kept.
        JSONArray polygons = (JSONArray) ((JSONObject) ((JSONObject) ((JSONObject) parser.parse(lines.get(3))).get("doc"))
                .get("polygon")).get("coordinates");
        assertEquals(2, polygons.size());
        assertPoint(126.97797, 37.56630, ((JSONArray) ((JSONArray) polygons.get(1)).get(0)).get(0));
    }

    @Test
    public void failedIndexCreationSendsNothing() throws Exception {
        Path dir = Files.createTempDirectory("shp");
        Files.write(dir.resolve("shp-bund-elasticsearch-0.json"), Arrays.asList("{}", "{}"), StandardCharsets.UTF_8);
        // nothing listens on port 1
        run(dir, "-send", "-date", "20240101", "-esuri", "http://localhost:1/", "-disableApplyAlias");
        // The run still exits 0, and the bulk file is left in place.
        assertTrue(Files.isRegularFile(dir.resolve("shp-bund-elasticsearch-0.json")));
    }

    /** The alias step on an index made by hand (the bulk lines without _type need 7.x, the aliases do not). */
    @Test
    public void aliasingMovesShapeAloneAndKeepsItOnARerun() throws Exception {
        Path dir = Files.createTempDirectory("shp");
        EsTestNode.request("PUT", "shp_bund_20240201", null);
        EsTestNode.request("PUT", "shp_bund_20240202", null);
        EsTestNode.request("POST", "_aliases", "{\"actions\":[{\"add\":{\"index\":\"shp_bund_20240201\",\"alias\":\"sido\"}}]}".getBytes(StandardCharsets.UTF_8));
        // send[3] is the date value, changed below for the second day.
        String[] send = {"-send", "-disableCreateIndex", "-date", "20240201", "-esuri", EsTestNode.httpUri()};
        run(dir, send);
        // A second run for the same day must still leave a single shape alias on that day's index.
        run(dir, send);
        assertEquals("{\"shp_bund_20240201\":{\"aliases\":{\"shape\":{}}}}", EsTestNode.request("GET", "_alias/shape", null));
        send[3] = "20240202";
        run(dir, send);
        assertEquals("{\"shp_bund_20240202\":{\"aliases\":{\"shape\":{}}}}", EsTestNode.request("GET", "_alias/shape", null));
        // Moving shape leaves the older index's other alias, sido, where it was.
        assertEquals("{\"shp_bund_20240201\":{\"aliases\":{\"sido\":{}}}}", EsTestNode.request("GET", "shp_bund_20240201/_alias", null));
    }

    /**
     * Each run must exit 0; the folder is the working folder, so relative files are read and
     * written there.
     */
    private static void run(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), ShpSidoLoader.class.getName()));
        command.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
    }

    private static void assertPoint(double lon, double lat, Object point) {
        // Compared within 1e-5 degrees.
        assertEquals(lon, ((Number) ((JSONArray) point).get(0)).doubleValue(), 1e-5);
        assertEquals(lat, ((Number) ((JSONArray) point).get(1)).doubleValue(), 1e-5);
    }
}
