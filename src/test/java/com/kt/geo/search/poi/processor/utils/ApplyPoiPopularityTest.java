/*
 * Tests ApplyPoiPopularity against the test node. The first test creates an index with two
 * documents and writes an euc-kr popularity csv, including an absent id and a short row, into a
 * folder named by the date. It adds a difference.csv and runs the tool as a child process with
 * -makeFile. It then checks the stored fields, the done marker and the written bulk file. The
 * second test uses a strict mapping that rejects the new fields, calls applyPopularity in-process
 * and expects no done marker. The TemporaryFolder rule gives each test its own root.
 */
package com.kt.geo.search.poi.processor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.kt.geo.search.common.util.elasticsearch.ClientHelper;
import com.kt.geo.search.poi.processor.EsTestNode;

/**
 * ApplyPoiPopularity against the test node: popularity csv and difference.csv applied as bulk
 * updates, ids absent from the index counted as missing, the done marker, -makeFile.
 */
public class ApplyPoiPopularityTest {
    /**
     * Sixteen columns. row fills the last three, master, middle and sub, with the popularity
     * triple.
     */
    private static final String HEADER = "id,name,c2,c3,c4,c5,c6,c7,c8,c9,c10,c11,c12,master,middle,sub\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String row(String id, String pop) {
        // The id plus twelve filler columns make thirteen, then pop supplies the three
        // comma-separated popularity values.
        return id + ",n,a,b,c,d,e,f,g,h,i,j,k," + pop + "\n";
    }

    private File dayFolder(String csv) throws Exception {
        File day = tmp.newFolder("20240102");
        // The file name repeats the folder's date, and the text is encoded as euc-kr.
        Files.write(new File(day, "category-popularity-20240102.csv").toPath(), (HEADER + csv).getBytes(Charset.forName("euc-kr")));
        return day;
    }

    private static TransportClient client() throws Exception {
        // The result is discarded. ClientHelper then supplies the transport client used to prepare
        // and read the index.
        EsTestNode.httpUri();
        return ClientHelper.getInstance().getClientForSearch();
    }

    @Test
    public void mainAppliesPopularityAndCountsMissingIds() throws Exception {
        TransportClient client = client();
        client.admin().indices().prepareCreate("popularity_apply").get();
        client.prepareIndex("popularity_apply", "pois", "poi-1").setSource("{\"name\":\"A\"}", XContentType.JSON).get();
        // poi-2 starts with masterPopularity 0.9.
        client.prepareIndex("popularity_apply", "pois", "poi-2").setSource("{\"name\":\"B\",\"masterPopularity\":0.9}", XContentType.JSON).get();
        // "short,row" has only two columns.
        File day = dayFolder(row("poi-1", "0.1,0.2,0.3") + row("poi-2", "0.9,0.9,0.9") + row("absent", "0.5,0.5,0.5") + "short,row\n");
        // Written in the platform default charset, listing poi-2 with 0.7 values.
        Files.write(new File(day, "difference.csv").toPath(), (HEADER + row("poi-2", "0.7,0.7,0.7")).getBytes());
        File out = new File(tmp.getRoot(), "out");

        // System properties point the child at the test node's transport port and cluster name.
        // Its output goes to apply.log.
        Process p = new ProcessBuilder("java", "-Des.hosts=localhost:" + EsTestNode.transportPort(), "-Des.cluster.name=poi-processor",
                "-cp", System.getProperty("java.class.path"), ApplyPoiPopularity.class.getName(),
                "-fileDir", tmp.getRoot() + "/", "-date", "20240102", "-index", "popularity_apply", "-makeFile", "-resultDir", out.getPath())
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "apply.log")).start();
        assertEquals(0, p.waitFor());

        Map<String, Object> poi1 = client().prepareGet("popularity_apply", "pois", "poi-1").get().getSourceAsMap();
        assertEquals(0.1, poi1.get("masterPopularity"));
        assertEquals(0.2, poi1.get("middlePopularity"));
        assertEquals(0.3, poi1.get("subPopularity"));
        // difference.csv zeroes the ids it lists, whatever the main file says
        assertEquals(0.0, client().prepareGet("popularity_apply", "pois", "poi-2").get().getSourceAsMap().get("subPopularity"));
        // The tool's updates carry doc_as_upsert false, so the absent id is never created.
        assertFalse(client().prepareGet("popularity_apply", "pois", "absent").get().isExists());
        // the absent id counts as accounted for
        assertTrue(new File(day, "done").exists());

        List<String> lines = Files.readAllLines(new File(out, "20240102-popularity-0.json").toPath());
        // Each update takes an action line and a doc line, so six lines hold three updates.
        assertEquals(6, lines.size());
        assertTrue(lines.contains("{ \"update\" : { \"_index\" : \"popularity_apply\", \"_type\" : \"pois\", \"_id\" : \"poi-1\" } }"));
        assertTrue(lines.contains("{\"doc\":{ \"masterPopularity\":0.1, \"middlePopularity\":0.2, \"subPopularity\":0.3},\"doc_as_upsert\":false}"));
    }

    @Test
    public void noDoneMarkerWhenAnUpdateFails() throws Exception {
        // The strict mapping allows only name, so updates adding popularity fields are rejected.
        client().admin().indices().prepareCreate("popularity_strict")
                .addMapping("pois", "{\"pois\":{\"dynamic\":\"strict\",\"properties\":{\"name\":{\"type\":\"keyword\"}}}}", XContentType.JSON).get();
        client().prepareIndex("popularity_strict", "pois", "poi-1").setSource("{\"name\":\"A\"}", XContentType.JSON).get();
        File day = dayFolder(row("poi-1", "0.1,0.2,0.3") + row("absent", "0.5,0.5,0.5"));

        // The same root folder, date layout and -index value as the child-process run, called
        // directly.
        ApplyPoiPopularity.applyPopularity(tmp.getRoot() + "/", "20240102", "popularity_strict", false, tmp.getRoot().getPath(), false);

        // A rejected update leaves the day folder without its done marker.
        assertFalse(new File(day, "done").exists());
    }
}
