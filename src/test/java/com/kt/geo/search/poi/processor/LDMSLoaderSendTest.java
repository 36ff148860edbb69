/*
 * Runs LDMSLoader's -send mode as a separate java process against the test Elasticsearch node,
 * then checks the documents, aliases and file moves each run leaves. The @BeforeClass method does
 * every run once. It clears the three aliases, sends one index name's bulk files plus one failing
 * file, and records the aliases. It then adds an unrelated alias and sends a second index name
 * twice, the second time with -disableCreateIndex, before a refresh. The tests then read uri, dir1
 * and aliasesAfterFirstRun through the HTTP helpers, while the last two tests work in their own
 * temp directories.
 */
package com.kt.geo.search.poi.processor;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * LDMSLoader -send in a child JVM per run (its bulk file patterns are static state): two runs on
 * hand-written bulk files of the three index types, the second under another date and index name,
 * then the second again into the indices it made.
 */
public class LDMSLoaderSendTest {
    /**
     * Responses are parsed into raw Maps, so expected and actual JSON compare by structural
     * equality.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Base URI of the test node. The helpers append paths without a leading slash, such as
     * "_refresh", so it has to end with one.
     */
    private static String uri;
    private static File dir1;
    private static File dir2;
    /**
     * Captured right after the first run, because the second run moves the same aliases to its own
     * indices.
     */
    private static Map aliasesAfterFirstRun;

    @BeforeClass
    public static void twoSendRuns() throws Exception {
        uri = EsTestNode.httpUri();
        // a true first run: no index carries the three aliases yet
        http(new HttpDelete(uri + "_all/_alias/place_m,keyword_m,onetouchpois_m"));
        // Fresh bulk files whose update actions target the ldmssend1_* indices.
        dir1 = bulkFiles("ldmssend1");
        // one item whose location Elasticsearch cannot parse: the whole file counts as failed
        write(new File(dir1, "ldms-pois-elasticsearch-2.json"),
                "{ \"update\" : { \"_index\" : \"ldmssend1_m\", \"_type\" : \"pois\", \"_id\" : \"bad\" } }\n"
                        + "{\"doc\":{\"name\":\"Bad\",\"wgs84Location\":\"nowhere\"},\"doc_as_upsert\":true}\n");
        send(dir1, "20240101", "ldmssend1");
        aliasesAfterFirstRun = json("_alias/place_m,keyword_m,onetouchpois_m");
        // an alias that this loader did not add: the next run leaves it
        EsTestNode.request("POST", "_aliases", "{\"actions\":[{\"add\":{\"index\":\"ldmssend1_m\",\"alias\":\"ldmssend1_other\"}}]}".getBytes(StandardCharsets.UTF_8));
        dir2 = bulkFiles("ldmssend2");
        send(dir2, "20240102", "ldmssend2");
        // A freshly written copy of the same files is needed because the previous run moved its
        // files out of dir2. send still requires exit code 0.
        send(bulkFiles("ldmssend2"), "20240102", "ldmssend2", "-disableCreateIndex");
        // The children's writes only become visible to the hit counts in the tests once the
        // indices are refreshed.
        http(new HttpPost(uri + "_refresh"));
    }

    @Test
    public void sendLoadsEveryIndexTypeAndSortsFilesIntoDoneAndTodo() throws Exception {
        // Both pois p1 and p2 have names starting with "Seoul".
        assertEquals(2, hits("ldmssend1_m/pois/_search?q=name:Seoul"));
        assertEquals(1, hits("ldmssend1_suggest/autocompletepoi/_search?q=name:Seoul"));
        assertEquals(1, hits("ldmssend1_suggest/autocompletekeyword/_search?q=name:Cafe"));
        assertEquals(1, hits("ldmssend1_m_onetouchpoi/pois/_search?q=name:Seoul"));
        // The upsert of "bad" failed, so the document never exists.
        assertEquals(0, hits("ldmssend1_m/pois/_search?q=name:Bad"));

        File done = new File(dir1, "done_20240101");
        for (String type : new String[]{"pois", "suggest-poi", "suggest-keyword", "onetouchpois"}) {
            String name = "ldms-" + type + "-elasticsearch-1.json";
            assertTrue(name, new File(done, name).isFile());
            assertFalse(name, new File(dir1, name).exists());
        }
        assertTrue(new File(dir1, "todo_20240101/ldms-pois-elasticsearch-2.json").isFile());
    }

    @Test
    public void eachRunMovesTheAliasesToItsIndicesAlone() throws Exception {
        // The first run's aliases equal the three-alias map built for ldmssend1.
        assertEquals(aliases("ldmssend1"), aliasesAfterFirstRun);
        assertEquals(aliases("ldmssend2"), json("_alias/place_m,keyword_m,onetouchpois_m"));
        // After the second runs, ldmssend1_m keeps only the alias the loader did not add.
        assertEquals(mapper.readValue("{\"ldmssend1_m\":{\"aliases\":{\"ldmssend1_other\":{}}}}", Map.class), json("ldmssend1_m/_alias"));
    }

    @Test
    public void failedIndexCreationSendsNothing() throws Exception {
        File dir = bulkFiles("ldmssend3");
        // nothing listens on port 1; options before the usual ones win
        send(dir, "20240103", "ldmssend3", "-esuri", "http://localhost:1/", "-disableApplyAlias");
        assertTrue(new File(dir, "ldms-pois-elasticsearch-1.json").isFile());
    }

    @Test
    public void windowsFindsTheBulkFiles() throws Exception {
        File dir = bulkFiles("ldmssend4");
        String osName = System.getProperty("os.name");
        // os.name is a JVM-wide property, so the finally block must restore it for the other tests
        // in this JVM.
        System.setProperty("os.name", "Windows 10");
        try {
            // The pattern is a regex: \d+ matches the "1" of the single pois file, so exactly one
            // file is found.
            assertEquals(1, LDMSLoader.processingFiles(dir.getPath() + "/ldms-pois-elasticsearch-\\d+.json").size());
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    private static Map aliases(String name) throws Exception {
        // Expected alias listing: each of the three index names holds exactly one of the loader's
        // aliases.
        return mapper.readValue("{\"" + name + "_m\":{\"aliases\":{\"place_m\":{}}},"
                + "\"" + name + "_suggest\":{\"aliases\":{\"keyword_m\":{}}},"
                + "\"" + name + "_m_onetouchpoi\":{\"aliases\":{\"onetouchpois_m\":{}}}}", Map.class);
    }

    /** One bulk file per kind that -send scans for, as Factory writes them. */
    private static File bulkFiles(String index) throws Exception {
        File dir = Files.createTempDirectory("ldms-send").toFile();
        // All POIs share one location. The two %s slots are the id and the text after "Seoul ".
        String poi = "{\"id\":\"%s\",\"name\":\"Seoul %s\",\"wgs84Location\":{\"lat\":37.5663,\"lon\":126.978}}";
        write(new File(dir, "ldms-pois-elasticsearch-1.json"),
                update(index + "_m", "pois", "p1", String.format(poi, "p1", "City Hall"))
                        + update(index + "_m", "pois", "p2", String.format(poi, "p2", "Station")));
        write(new File(dir, "ldms-suggest-poi-elasticsearch-1.json"),
                update(index + "_suggest", "autocompletepoi", "p1", "{\"name\":\"Seoul City Hall\",\"location\":{\"lat\":37.5663,\"lon\":126.978}}"));
        write(new File(dir, "ldms-suggest-keyword-elasticsearch-1.json"),
                update(index + "_suggest", "autocompletekeyword", "k1", "{\"name\":\"Cafe\"}"));
        write(new File(dir, "ldms-onetouchpois-elasticsearch-1.json"),
                update(index + "_m_onetouchpoi", "pois", "p1", String.format(poi, "p1", "City Hall")));
        return dir;
    }

    /**
     * Builds one two-line bulk update. doc_as_upsert true makes it create the document when the id
     * is absent.
     */
    private static String update(String index, String type, String id, String doc) {
        return "{ \"update\" : { \"_index\" : \"" + index + "\", \"_type\" : \"" + type + "\", \"_id\" : \"" + id + "\" } }\n"
                + "{\"doc\":" + doc + ",\"doc_as_upsert\":true}\n";
    }

    private static void send(File dir, String date, String index, String... options) throws Exception {
        // A child JVM on the test classpath, so LDMSLoader's static file patterns start fresh on
        // every run.
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), LDMSLoader.class.getName()));
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-send", "-date", date, "-indexRename", index,
                "-sourceDirectory", dir.getPath(), "-esuri", uri, "-parsePath", dir.getPath()));
        Process p = new ProcessBuilder(command).inheritIO().start();
        // Blocks until the child exits. Any non-zero exit status fails the calling test.
        assertEquals(0, p.waitFor());
    }

    private static long hits(String path) throws Exception {
        // Jackson returns an Integer or a Long depending on size, so the value is read through
        // Number.
        return ((Number) ((Map) json(path).get("hits")).get("total")).longValue();
    }

    private static Map json(String path) throws Exception {
        return mapper.readValue(http(new HttpGet(uri + path)), Map.class);
    }

    private static String http(HttpUriRequest request) throws Exception {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // A new client is used per call and closed by try-with-resources. The body is decoded
            // as UTF-8 whatever the status code.
            return EntityUtils.toString(client.execute(request).getEntity(), StandardCharsets.UTF_8);
        }
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
