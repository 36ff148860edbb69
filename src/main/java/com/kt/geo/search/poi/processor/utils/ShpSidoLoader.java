/*
 * Builds an Elasticsearch bulk file of SIDO-level boundary polygons and loads it into a dated
 * index. main reads the command line and picks a mode. parseDataFromShpTbl reads boundaries from
 * AddressHandler and writes update/upsert line pairs, with coordinates converted by
 * convertMultiPolygon. _createIndices creates the index from a classpath mapping, and _send posts
 * each file to _bulk through _sendBulkByHTTP, then moves the "shape" alias with _aliasing unless
 * that is disabled. The static date, URI, index name and flag fields are set in main and read by
 * every later step, so main's option handling must run before any of them.
 */
package com.kt.geo.search.poi.processor.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.geo.search.addressService.AddressHandler;
import com.kt.geo.search.addressService.AddressHandlerImpl;
import com.kt.geo.search.common.elements.Address.BundInformation;
import com.kt.geo.search.common.util.geoTranslator.CoordinateType;
import com.kt.geo.search.common.util.geoTranslator.Location;
import com.kt.geo.search.common.util.geoTranslator.TMLocation;
import com.kt.geo.search.common.util.geoTranslator.Translator;
import com.kt.geo.search.domain.stepbystep.Level;
import com.kt.geo.search.poi.processor.LDMSLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShpSidoLoader {
    /**
     * Shared by _createIndices and _sendBulkByHTTP; each replaces it with a newly started client
     * and closes it in its finally block, so a client lives for one request only.
     */
    private static CloseableHttpAsyncClient httpClient = null;
    private static final Logger logger = LoggerFactory.getLogger(ShpSidoLoader.class);
    /**
     * The %d takes a file counter; processingFiles cuts off the trailing "-%d.json" to get the
     * name fragment it scans for.
     */
    private static final String outputFilePathAndPattern = "./shp-bund-elasticsearch-%d.json";
    private static final String createShpIndexFilePath = "create_shp_bund_index.json";
    private static String dateString = "20190416";
    /**
     * Replaced by the required -esuri option; request paths such as "_bulk" are appended directly,
     * so the value needs a trailing slash.
     */
    private static String baseUri = "http://203.0.113.10:9200/";
    private static boolean disableApplyAlias = false;
    private static boolean disableCreateIndex = false;
    /**
     * Recomputed in main as the prefix plus the date; written into every bulk action line and used
     * as the alias target.
     */
    private static String indexName = "shp_bund_";


    public static void main(String... args) throws IOException {
        Options options = new Options();
        options.addOption("parseAndSend", false, "Do parse entire data and send it to elasticsearch");
        options.addOption("send", false, "Do scan directory and send it to elasticsearch");
        options.addOption("parse", false, "Do parse entire data and make json files");
        options.addOption("disableCreateIndex", false, "Disable creating index procedure");
        options.addOption("disableApplyAlias", false, "Disable applying alias");
        // Both date and esuri are required, so a command line missing either throws ParseException
        // and prints the help text, even for -parse, which never contacts the server.
        options.addOption(Option.builder("date").desc("date in string (eg: 20170523)").hasArg(true).required().build());
        options.addOption(Option.builder("esuri").desc("the elastic search URI").hasArg(true).required().build());
        options.addOption(Option.builder("level").desc("shp boundary address level like SIDO").hasArg(false).build());

        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine cmd = parser.parse(options, args);
            dateString = cmd.getOptionValue("date");
            indexName = "shp_bund_"+dateString;
            baseUri = cmd.getOptionValue("esuri");
            logger.info("dateString : {}", dateString);

            if (cmd.hasOption("disableCreateIndex")) {
                logger.info("Disable creating index procedure");
                disableCreateIndex = true;
            }
            if (cmd.hasOption("disableApplyAlias")) {
                logger.info("Disable applying alias procedure");
                disableApplyAlias = true;
            }

            // The modes are checked in the order parseAndSend, parse, send, so the first one
            // present wins and the others are ignored.
            if (cmd.hasOption("parseAndSend")) {
                // Parsing runs before index creation, so the JSON file is written even when
                // creating the index then fails.
                List<File> files = parseDataFromShpTbl(dateString);

                // With -disableCreateIndex the short-circuit skips the PUT entirely and sending
                // goes into whatever index the server already has.
                if (!disableCreateIndex && !_createIndices()) {
                    logger.info("create indices failed.");
                    logger.info(" -- FINISH -- ");
                    return;
                }
                if (files != null) {
                    logger.info("Send Files(shp_bund) to Elasticsearch");
                    _send(files);
                }
                return;
            }

            if (cmd.hasOption("parse")) {
                parseDataFromShpTbl(dateString);
                return;
            }

            // With none of the three mode options present, only the help text is printed.
            if (!cmd.hasOption("send")) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("loader", options);
                return;
            }

            // Send-only mode reuses files already in the working directory whose names contain the
            // output fragment, such as shp-bund-elasticsearch-0.json left by an earlier -parse
            // run.
            List<File> files = processingFiles(outputFilePathAndPattern);
            if (!disableCreateIndex && !_createIndices()) {
                logger.info("create indices failed.");
                logger.info(" -- FINISH -- ");
                return;
            }
            if (files != null) {
                for (File f : files) {
                    logger.info("Found:{}", f.getName());
                }
                logger.info("Send Files(poi) to Elasticsearch");
                _send(files);
            }

        } catch (ParseException e) {
            logger.error(e.getMessage(), e);
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("loader", options);
        } catch (org.json.simple.parser.ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Splits the path at the last '/' into a directory and a fragment, dropping the final eight
     * characters. For "./shp-bund-elasticsearch-%d.json" this gives directory "." and fragment
     * "shp-bund-elasticsearch", and every file in "." whose name contains the fragment matches.
     * Returns null when the directory cannot be listed, which callers treat as nothing to send.
     */
    private static List<File> processingFiles(String fileNameAndPattern) {

        int lastSeparatorPos = fileNameAndPattern.lastIndexOf("/");
        String directory = fileNameAndPattern.substring(0, lastSeparatorPos);
        String filePattern = fileNameAndPattern.substring(lastSeparatorPos + 1, fileNameAndPattern.length() - 8);
        File[] poiFiles = new File(directory)
                .listFiles((dir, name) -> name.contains(filePattern));
        if (poiFiles == null) {
            return null;
        }
        return Arrays.asList(poiFiles);
    }

    /**
     * Creates the dated index with a PUT whose body is the classpath resource
     * create_shp_bund_index.json. Returns true only when every PUT answers HTTP 200; a non-200
     * status, an interruption, an execution failure or the 200-second timeout gives false.
     */
    private static boolean _createIndices() throws IOException {
        httpClient = HttpAsyncClients.createDefault();
        httpClient.start();
        // uris and files are parallel arrays: count selects the mapping file for each URI, so
        // adding an index means adding an entry to both.
        String[] uris = new String[]{baseUri + "shp_bund_" + dateString};
        String[] files = new String[]{createShpIndexFilePath};

        int count = 0;
        try {
            for (String uri : uris) {
                HttpPut put = new HttpPut(uri);
                put.setHeader("Content-type", "application/json");
                // The mapping is looked up through the context class loader, so it has to be on
                // the runtime classpath rather than in the working directory.
                InputStreamEntity entity = new InputStreamEntity(Thread.currentThread().getContextClassLoader().getResourceAsStream(files[count]), ContentType.APPLICATION_JSON);
                put.setEntity(entity);
                Future<HttpResponse> response = httpClient.execute(put, null);
                HttpResponse res = response.get(200, TimeUnit.SECONDS);
                int putStatus = res.getStatusLine().getStatusCode();
                if (putStatus != HttpStatus.SC_OK) {
                    logger.info("create indices failed : {} ", uri);
                    return false;
                }
                logger.info("create indices done : {}", uri);
                count++;
            }
            return true;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on every path, including the early return false after a non-200 status.
                httpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    private static void _send(List<File> files) throws IOException {
        if (files != null) {
            List<File> failList = new ArrayList<>();
            File doneDir = new File("./done" + dateString + "+_shp");
            File todoDir = new File("./todo_" + dateString + "+_shp");
            if (!doneDir.exists()) {
                doneDir.mkdirs();
            }
            if (!todoDir.exists()) {
                todoDir.mkdirs();
            }

            // The logged runningTime for a file is the gap since the previous file finished, or
            // since the loop began for the first one, so it covers that file's send.
            long lastTime = System.currentTimeMillis();
            for (File f : files) {
                logger.info("Trying to send the file({}) to server", f.getName());
                boolean ok = _sendBulkByHTTP(f);
                long curTime = System.currentTimeMillis();
                if (ok) {
                    logger.info("File:{}, sent->Done, runningTime:{}", f.getName(), curTime - lastTime);
                    f.renameTo(new File(doneDir + "/" + f.getName()));
                } else {
                    logger.info("File:{}, error, runningTime:{}", f.getName(), curTime - lastTime);
                    f.renameTo(new File(todoDir + "/" + f.getName()));
                    failList.add(f);
                }
                lastTime = curTime;
            }
            if (failList.size() != 0) {
                logger.warn("remain file list size:{}, data : {}", failList.size(), failList.toString());
            }
            if (!disableApplyAlias) {
                _aliasing();
            }
        } else {
            logger.info("Nothing to do");
        }
    }


    /**
     * Posts one file to the _bulk endpoint and judges success from the reply. The reply must be
     * HTTP 200 within 300 seconds, report errors false, and list exactly as many items as
     * LDMSLoader.countPois returns for the file. Each of those items must be an update whose
     * result is created, updated or noop. For example, a count of 17 with 17 items of which one
     * failed ends with effected 16 and false.
     */
    private static boolean _sendBulkByHTTP(File file) throws IOException {
        httpClient = HttpAsyncClients.createDefault();
        httpClient.start();
        HttpPost post = new HttpPost(baseUri + "_bulk");
        post.setHeader("Content-type", "application/json");
        FileEntity entity = new FileEntity(file, ContentType.APPLICATION_JSON);
        post.setEntity(entity);

        try {
            // Taken before sending so it can be compared with the item total in the reply.
            int requiredCount = LDMSLoader.countPois(file);
            int effected = 0;
            Future<HttpResponse> response = httpClient.execute(post, null);
            HttpResponse res = response.get(300, TimeUnit.SECONDS);

            int status = res.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                logger.error("File:{}, error:{}", file.getName(), res.getStatusLine().getReasonPhrase());
                return false;
            }
            ObjectMapper mapper = new ObjectMapper();
            // The whole reply body is read into a plain Map, so errors and items are reached by
            // key with unchecked casts.
            Map resultObject = mapper.readValue(res.getEntity().getContent(), Map.class);

            // Elasticsearch sets errors to true when any item in the batch failed, so a partly
            // failed batch goes straight to the error log below.
            if (resultObject.containsKey("errors") &&
                    !((Boolean) resultObject.get("errors")) && resultObject.containsKey("items")) {

                List items = (List) resultObject.get("items");
                effected = items.size();
                // A quick check on the total first; the loop then counts only items the server
                // reports as applied.
                if (effected == requiredCount) {
                    // count only the items the server actually applied
                    effected = 0;
                    for (Object item : items) {
                        Map itemInMap = (Map) item;
                        if (itemInMap.containsKey("update")) {
                            Map update = (Map) itemInMap.get("update");
                            // noop means the stored document already matched, so reloading
                            // unchanged data still counts toward success.
                            if ((update.containsKey("result") &&
                                    (update.get("result").equals("created") || update.get("result").equals("updated"))) ||
                                    (update.get("result").equals("noop"))
                            ) {
                                effected++;
                            }
                        }
                    }
                    if (effected == requiredCount) {
                        logger.info("Ok, file:{}, effected:{}", file.getName(), effected);
                        return true;
                    }
                }
            }
            // effected is 0 when the reply had errors or no items, the item total when that total
            // did not match, and the success count when only some items applied.
            logger.error("File:{}, Status OK, but it has an error, required:{}, effected:{}", file.getName(), requiredCount, effected);
            return false;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {

            e.printStackTrace();
        } finally {
            httpClient.close();
        }
        return false;
    }

    /**
     * Writes every SIDO boundary from AddressHandler.getBundInfo into one file,
     * shp-bund-elasticsearch-0.json, as bulk line pairs: an update action keyed by the boundary
     * code, then a doc holding code, name, converted multipolygon and level with doc_as_upsert
     * true, so a rerun updates documents in place instead of adding copies. Records missing code,
     * geometry, name or level are skipped. The returned list holds that single file. The parameter
     * has the same name as the static field, but the index name comes from the static indexName.
     */
    public static List<File> parseDataFromShpTbl(String dateString) throws IOException, org.json.simple.parser.ParseException {

        List<File> poiFiles = new ArrayList<>();
        AddressHandler addressHandler = new AddressHandlerImpl();
        List<BundInformation> bundInformationList = addressHandler.getBundInfo(Level.SIDO);

        int cn = 0;
        File file = new File(String.format(outputFilePathAndPattern, cn));
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        BufferedWriter bw = new BufferedWriter(writer);
        JSONParser parser = new JSONParser();

        for (BundInformation b : bundInformationList) {
            cn++;

            if ( b.getCode() == null
                    || b.getGeometry() == null
                    || b.getName() == null
                    || b.getLevel() == null) {
                continue;
            }

            // Only the coordinates array of this GeoJSON object is used, and its toString text is
            // what convertMultiPolygon cuts apart on bracket runs.
            JSONObject jsonObject = (JSONObject) parser.parse(b.getGeometry());
            // The bulk format needs each action and its document on separate lines ending in a
            // newline, which the write of '\n' below supplies for the document line.
            bw.write("{ \"update\" : { \"_index\" : \"" + indexName + "\", \"_id\" : \"");
            bw.write(b.getCode());
            bw.write("\" } }\n");
            bw.write("{\"doc\": { \"code\" : \"" + b.getCode() + "\",\"name\" : \"" + b.getName() +
                    "\",\"polygon\" : { \"type\" : \"multipolygon\" , \"coordinates\" : " +
                    convertMultiPolygon(b.getName(), jsonObject.get("coordinates").toString())
                    + "},\"level\" : \"" + b.getLevel() + "\"},\"doc_as_upsert\":true}");
            bw.write('\n');
        }

        // Closing flushes the buffered writer; the file is complete only after this point.
        bw.close();
        poiFiles.add(file);

        return poiFiles;
    }

    /**
     * Reads all aliases and finds every other index that currently carries "shape". It then sends
     * one _aliases request that adds "shape" to the new index and removes it from those.
     * Returns false only if that final request is not HTTP 200.
     */
    private static boolean _aliasing() throws IOException {

        // Collects the other indices that currently carry "shape", gathered from the GET reply.
        ArrayList<AliasData> aliasList = new ArrayList<>();

        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        HttpGet getAliases = new HttpGet(baseUri + "_aliases");
        getAliases.setHeader("Accept","application/json");
        CloseableHttpResponse aliasesResponse = httpClient.execute(getAliases);

        int status = aliasesResponse.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_OK) {
            HttpEntity entity  = aliasesResponse.getEntity();

            BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
            String result = "";
            String line;
            while((line = br.readLine()) != null) {
                result += line;
            }
            if (result != null) {
                ObjectMapper mapper = new ObjectMapper();
                // The _aliases reply maps each index name to an object whose aliases member maps
                // alias names to their settings.
                HashMap<String, HashMap> resultMap = (HashMap) mapper.readValue(result, new TypeReference<HashMap<String, Object>>() { });
                if (resultMap != null && resultMap.keySet().size() > 0) {
                    for (String key : resultMap.keySet()) {
                        if (resultMap.get(key) instanceof HashMap) {
                            HashMap<String, HashMap> map = resultMap.get(key);
                            if (map != null) {
                                HashMap<String, HashMap> aliasMap = map.get("aliases");
                                if (aliasMap != null) {
                                    // Only "shape" is queued for removal, and not from the new index
                                    // (a rerun of the same date adds it there again).
                                    if (aliasMap.containsKey("shape") && !key.equals(indexName.toLowerCase())) {
                                        aliasList.add(new AliasData(key, "shape"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Elasticsearch applies all actions of one _aliases request together, so searches through
        // "shape" move from the old index to the new one without a gap.
        String actionString = "{\"actions\" : [ {\"add\" : { \"index\" : \"" + indexName.toLowerCase()  +"\" , \"alias\" : \"shape\"} } ";
        if (aliasList.size() > 0) {
            for (AliasData alias : aliasList) {
                actionString += ",{ \"remove\" : {\"index\" : \"" + alias.getIndex() + "\", \"alias\" : \"" + alias.getAlias() + "\"} }";
            }
        }
        actionString += "] }";

        StringEntity actions = new StringEntity(actionString, "UTF-8");
        HttpPost updateAliases = new HttpPost(baseUri + "_aliases");
        updateAliases.setHeader("Content-type","application/json");
        updateAliases.setEntity(actions);

        // When the GET did not return 200, aliasList is empty and this request only adds the
        // alias, removing nothing.
        CloseableHttpResponse response = httpClient.execute(updateAliases);
        status = response.getStatusLine().getStatusCode();
        httpClient.close();
        if (status != HttpStatus.SC_OK) {
            logger.info("add alias failed");
            return false;
        }
        logger.info("add alias done");
        return true;
    }

    // Rewrites a multipolygon coordinate string, converting every point from UTM-K to WGS84
    private static String convertMultiPolygon(String name, String geometry) {
        StringBuffer sb = new StringBuffer("");

        // Input of eight characters or fewer returns an empty string.
        if ( geometry == null || geometry.length() <= 8) {
            return sb.toString();
        }
        // The text is cut into polygons, rings and points by splitting on closing-bracket runs and
        // stripping one leading '['. For "[[[[1,2],[3,4]]]]", dropping the outer '[' and splitting
        // on "]]]," gives one polygon "[[1,2],[3,4]]]]", then one ring "[1,2],[3,4]]]]", then the
        // points "[1,2" and "[3,4]]]]".
        geometry = geometry.substring(1);

        sb.append("[");
        String[] polygons = geometry.split("]]],");

        for (int k=0; k<polygons.length; k++) {
            String polygon = polygons[k].substring(1);

            sb.append("[");
            String[] polylines = polygon.split("]],");

            for (int i=0; i<polylines.length; i++) {
                String polyline = polylines[i].substring(1);

                sb.append("[");
                String[] points = polyline.split("],");

                for (int j=0; j<points.length; j++) {
                    String pointPair = null;
                    // the very last point still carries the closing brackets
                    if (i == polylines.length-1 && j == points.length-1 && k == polygons.length -1) {
                        // Removes the leading '[' and the four closing brackets, so "[3,4]]]]"
                        // becomes "3,4"; every other point only loses its '[' because the splits
                        // already consumed its closing brackets.
                        pointPair = points[j].substring(1, points[j].length()-4);
                    } else {
                        pointPair = points[j].substring(1);
                    }
                    String[] point = pointPair.split(",");
                    Double y = null;
                    // A point text without a comma produces no output.
                    if (point.length > 1) {
                        Double x = Double.valueOf(point[0]);
                        if (point[1].equals("2042063.8062]")) {
                            System.out.println(name);
                        } else {
                            y = Double.valueOf(point[1]);
                        }

                        // TMLocation takes x then y; the result's first value is written as
                        // longitude and its second as latitude, which is the GeoJSON order.
                        Location location = Translator.convert(CoordinateType.UTMK, CoordinateType.WGS84, new TMLocation(x, y));
                        if (location != null) {
                            Double lng = location.getFirst();
                            Double lat = location.getSecond();

                            sb.append("[");
                            sb.append(lng.toString());
                            sb.append(",");
                            sb.append(lat.toString());
                            sb.append("]");
                            // Points inside a ring are separated by commas, and after the last
                            // point the ']' closes the ring. The ring loop closes the polygon in
                            // the same way, and the final ']' after the polygon loop closes the
                            // multipolygon, matching the '[' opened before the loops.
                            if (j<points.length-1) {
                                sb.append(",");
                            } else {
                                sb.append("]");
                            }
                        }
                    }
                }
                if (i<polylines.length-1) {
                    sb.append(",");
                } else {
                    sb.append("]");
                }
            }
            // Polygons are joined with commas only; each polygon's closing bracket was already
            // written by the ring loop.
            if (k<polygons.length-1) {
                sb.append(",");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
