package com.kt.geo.search.poi.processor.poi;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;

public class POIParserTest {

    @Test
    public void parsesAnAmpoiPmRow() {
        // 28 fields: refId, name, branch, subName, category, pnu, address (6-10), badm, hadm,
        // street (13-15), x, y, entrance x/y, multi entrances (20, 21), rank, svcFlag, 24-27.
        String row = "1000001|인천국제공항(제1여객터미널)|||150101||인천광역시|중구|운서동|||2811012700||"
                + "281104000001|공항로|272|953898.32|1952009.37|||||9000|0101000000|F|B|I|20240101093000";
        POI poi = new POIParser(true)._parsePoi(row);

        assertEquals("1000001", poi.getRefId());
        assertEquals(UUID.nameUUIDFromBytes("1000001".getBytes(StandardCharsets.UTF_8)).toString(), poi.getId());
        assertEquals("인천국제공항", poi.getName());
        assertEquals("제1여객터미널", poi.getSubName());
        assertEquals("150101", poi.get_category());
        assertEquals(953898.32, poi.getLocation().getFirst(), 1e-9);
        assertEquals(126.97797, poi.getWgs84Location().getLon(), 1e-5);
        assertEquals(37.56630, poi.getWgs84Location().getLat(), 1e-5);
    }
}
