package com.kt.geo.search.poi.processor.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
        Process p = new ProcessBuilder("java", "-DaddressService.dataDir=" + dir, "-cp", System.getProperty("java.class.path"),
                ShpSidoLoader.class.getName(), "-parse", "-date", "20240101", "-esuri", "http://localhost:1/")
                .directory(dir.toFile()).inheritIO().start();
        assertEquals(0, p.waitFor());

        List<String> lines = Files.readAllLines(new File(dir.toFile(), "shp-bund-elasticsearch-0.json").toPath(), StandardCharsets.UTF_8);
        assertEquals("the record without a name is skipped", 4, lines.size());
        assertEquals("{ \"update\" : { \"_index\" : \"shp_bund_20240101\", \"_id\" : \"11\" } }", lines.get(0));

        JSONParser parser = new JSONParser();
        JSONObject doc = (JSONObject) ((JSONObject) parser.parse(lines.get(1))).get("doc");
        assertEquals("서울", doc.get("name"));
        JSONArray ring = (JSONArray) ((JSONArray) ((JSONArray) ((JSONObject) doc.get("polygon")).get("coordinates")).get(0)).get(0);
        assertEquals(4, ring.size());
        assertPoint(127.5, 38.0, ring.get(0));
        assertPoint(126.97797, 37.56630, ring.get(1));
        assertEquals("the ring stays closed", ring.get(0), ring.get(3));

        JSONArray polygons = (JSONArray) ((JSONObject) ((JSONObject) ((JSONObject) parser.parse(lines.get(3))).get("doc"))
                .get("polygon")).get("coordinates");
        assertEquals(2, polygons.size());
        assertPoint(126.97797, 37.56630, ((JSONArray) ((JSONArray) polygons.get(1)).get(0)).get(0));
    }

    private static void assertPoint(double lon, double lat, Object point) {
        assertEquals(lon, ((Number) ((JSONArray) point).get(0)).doubleValue(), 1e-5);
        assertEquals(lat, ((Number) ((JSONArray) point).get(1)).doubleValue(), 1e-5);
    }
}
