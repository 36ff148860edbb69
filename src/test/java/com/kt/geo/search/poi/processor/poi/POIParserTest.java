/*
 * Unit tests for POI parsing and the POI model. One test parses a single pipe-separated row with
 * POIParser._parsePoi. It checks that the id is a name-based UUID of the refId, that a
 * parenthesised suffix becomes the sub name, and that raw x/y are kept beside a WGS84 conversion.
 * The others check rankOptimizing against the classpath table, check that DupMapBuilder keeps the
 * ranked POI of each same-name pair, and check equality rules of Category, Relationship and Tag.
 * No state is shared between tests.
 */
package com.kt.geo.search.poi.processor.poi;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import com.kt.geo.search.poi.processor.poi.category.Category;
import com.kt.geo.search.poi.processor.poi.category.KthCategory;
import com.kt.geo.search.poi.processor.poi.relationship.Relationship;
import com.kt.geo.search.poi.processor.poi.tag.Tag;

public class POIParserTest {

    @Test
    public void parsesAnAmpoiPmRow() {
        // 28 fields: refId, name, branch, subName, category, pnu, address (6-10), badm, hadm,
        // street (13-15), x, y, entrance x/y, multi entrances (20, 21), rank, svcFlag, 24-27.
        String row = "1000001|인천국제공항(제1여객터미널)|||150101||인천광역시|중구|운서동|||2811012700||"
                + "281104000001|공항로|272|953898.32|1952009.37|||||9000|0101000000|F|B|I|20240101093000";
        POI poi = new POIParser(true)._parsePoi(row);

        assertEquals("1000001", poi.getRefId());
        // The id is a type-3 UUID of the refId's UTF-8 bytes, so the same refId always yields the
        // same id.
        assertEquals(UUID.nameUUIDFromBytes("1000001".getBytes(StandardCharsets.UTF_8)).toString(), poi.getId());
        // "인천국제공항(제1여객터미널)" splits at the parenthesis into name and sub name.
        assertEquals("인천국제공항", poi.getName());
        assertEquals("제1여객터미널", poi.getSubName());
        assertEquals("150101", poi.get_category());
        // getLocation keeps the raw x from the row, 953898.32, unconverted.
        assertEquals(953898.32, poi.getLocation().getFirst(), 1e-9);
        // The converted coordinates are checked to 1e-5 degrees.
        assertEquals(126.97797, poi.getWgs84Location().getLon(), 1e-5);
        assertEquals(37.56630, poi.getWgs84Location().getLat(), 1e-5);
    }

    @Test
    public void rankOptimizerUsesTheTableOfTheClasspath() {
        // src/test/resources/dic/rank-optimizer.csv maps 150101 from rank 9000 to 8000.
        assertEquals(8000.0, new POIParser(true).rankOptimizing("150101", 9000.0), 0.0);
        // A category the table does not remap keeps its rank: 500 stays 500.
        assertEquals(500.0, new POIParser(true).rankOptimizing("050101", 500.0), 0.0);
    }

    @Test
    public void aPoiWithoutRankNeverReplacesARankedOneOfTheSameName() {
        // Two cafes (non-gas) and two gas stations (middle code 0305), each pair sharing a name;
        // the second of each pair has no rank.
        Map<String, POI> pois = new LinkedHashMap<>();
        // Each row holds the id, sub code, middle code and rank, where null means no rank.
        for (String[] p : new String[][] {{"1", "050101", "0501", "9"}, {"2", "050101", "0501", null}, {"3", "030501", "0305", "9"}, {"4", "030501", "0305", null}}) {
            POI poi = new POI("m", p[0]);
            poi.setName(p[2].equals("0305") ? "gas" : "cafe");
            Category category = new Category("05", "x", p[2], "x");
            category.setSubCode(p[1]);
            poi.setCategory(category);
            poi.setKthCategory(new KthCategory("99", "x", "99100", "x", "991001000", "x"));
            poi.setRank(p[3] == null ? null : Double.valueOf(p[3]));
            // Unranked POIs also get a null point, so neither field can favour them.
            poi.setPoint(p[3] == null ? null : 1.0);
            // Insertion order puts the ranked POI first in each pair, so the unranked one is the
            // candidate that would replace it.
            pois.put(poi.getId(), poi);
        }
        DupMapBuilder<String, POI> builder = new DupMapBuilder<>();
        builder.buildUniqPOI(pois, Collections.emptyMap());
        // Building a POI from the same arguments reproduces the id, and the set for each name
        // holds only the ranked POI.
        assertEquals(Collections.singleton(new POI("m", "1").getId()), builder.getUniqPoiMap().get("cafe"));
        assertEquals(Collections.singleton(new POI("m", "3").getId()), builder.getUniqPoiMap().get("gas"));
    }

    @Test
    public void categoriesPrintAndEqualTagsAndRelationshipsHashAlike() {
        // A category without a sub name has no names at all.
        assertEquals("", new Category("15", "교통").getAllNames());
        // Only run to show toString succeeds on a category that has a sub code.
        new Category("15", "교통", "1501", "항공").toString();

        Relationship a = new Relationship();
        Relationship b = new Relationship();
        for (Relationship r : Arrays.asList(a, b)) {
            r.setType("1");
            r.setFromId("1000001");
            r.setToId("1000002");
        }
        b.setAttributeId("2");
        // The two differ only in attributeId, yet the set holds one, so attributeId plays no part
        // in equals or hashCode.
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());

        Tag t1 = new Tag();
        Tag t2 = new Tag();
        t1.setTagId("T100");
        t2.setTagId("T100");
        t2.setName("공항");
        // Same tagId with different names gives one element, so equality rests on tagId.
        assertEquals(1, new HashSet<>(Arrays.asList(t1, t2)).size());
    }
}
