package com.kt.geo.search.poi.processor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.geo.search.poi.processor.poi.Factory;
import com.kt.geo.search.poi.processor.utils.AliasData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.clapper.util.misc.ObjectExistsException;
import org.clapper.util.misc.VersionMismatchException;

public class LDMSLoader {
    private static final Logger log = LogManager.getLogger(LDMSLoader.class);

    /**
     * Shared by _createIndices and _sendBulkByHTTP. Each replaces it with a newly started client
     * and closes it in a finally block, so no client outlives one call.
     */
    private static CloseableHttpAsyncClient httpClient = null;

    /**
     * Classpath resource names for the index-creation bodies; _createIndices pairs them with the
     * _m, _suggest and _m_onetouchpoi index URIs.
     */
    private static final String createPoiIndexFilePath = "create_poi_index.json";
    private static final String createSuggestIndexFilePathNew = "create_suggest_index_new.json";
    private static final String createOneTouchPOIIndexFilePath = "create_onetouchpoi_index.json";

    /**
     * Each constant holds "/<name>-\d+.json". processingFiles uses it as a file-name regex, and
     * with \d+ turned into %d it becomes a format string for the parser.
     */
    private enum BulkFilePattern {
        poisOutputFilePathAndPattern("/ldms-pois-elasticsearch-\\d+.json"),
        suggestPOIOutputFilePathAndPattern("/ldms-suggest-poi-elasticsearch-\\d+.json"),
        suggestAddressOutputFilePathAndPattern("/ldms-suggest-address-elasticsearch-\\d+.json"),
        suggestCategoryOutputFilePathAndPattern("/ldms-suggest-category-elasticsearch-\\d+.json"),
        suggestKeywordOutputFilePathAndPattern("/ldms-suggest-keyword-elasticsearch-\\d+.json"),
        suggestPOIChangesOutputFilePathAndPattern("/ldms-suggest-poi-changes-elasticsearch-\\d+.json"),
        suggestKeywordChangesOutputFilePathAndPattern("/ldms-suggest-keyword-changes-elasticsearch-\\d+.json"),
        suggestAliasBaseKeywordOutputFilePathAndPattern("/ldms-suggest-alias-keyword-elasticsearch-\\d+.json"),
        oneTouchPOIOutputFilePathAndPattern("/ldms-onetouchpois-elasticsearch-\\d+.json");

        /**
         * Mutable: addPath rewrites it in place for all constants.
         */
        String pattern;

        BulkFilePattern(String pattern) {
            this.pattern = pattern;
        }

        /**
         * Prefixes every pattern with path, e.g. "." turns the POI pattern into
         * "./ldms-pois-elasticsearch-\d+.json". Each call prefixes again, so it must run exactly
         * once, before any pattern is read.
         */
        static void addPath(String path) {
            Arrays.stream(BulkFilePattern.values()).iterator().forEachRemaining(e -> {
                e.pattern = path + e.pattern;
            });
        }
    }

    public static String dateString = "20161231";
    /**
     * Base of all index names. main falls back to dateString, and users lowercase it, so
     * -indexRename ABC gives abc_m.
     */
    private static String indexRename = null;
    private static String parsePath = ".";
    /**
     * Replaced by -esuri. Every request URI is this string plus an index or endpoint name, so it
     * needs its trailing slash, e.g. baseUri + "_bulk".
     */
    public static String baseUri = "http://203.0.113.10:9200/";
    /**
     * Switch flags filled in main. The disableCreate* ones decide which indices _createIndices
     * makes; some of them, with reUseIndexValueResource, also go to Factory.
     */
    private static boolean disableCreateIndex = false;
    private static boolean disableApplyAlias = false;
    private static boolean disableCreateOneTouchPOI = false;
    private static boolean disableCreatePOI = false;
    private static boolean disableCreateSuggest = false;
    private static boolean reUseIndexValueResource = false;

    /**
     * -parse writes the bulk files of sourceDirectory into parsePath, -send sends them, and
     * -parseAndSend does both; with none of them the help text is printed. date, sourceDirectory
     * and esuri are required, so a missing one ends in ParseException and help. Step order is:
     * parse, create indices, send bulk files, then apply aliases.
     */
    public static void main(String... args) throws IOException {
        Options options = new Options();
        options.addOption("send", false, "Do scan directory and send it to elasticsearch");
        options.addOption("parse", false, "Do parse entire data and make json files");
        options.addOption("parseAndSend", false, "Do parse and then send");
        options.addOption("disableCreateIndex", false, "Disable creating index procedure");
        options.addOption("disableApplyAlias", false, "Disable applying alias");
        options.addOption("disableCreatePOI", false, "Disable creating poi files procedure");
        options.addOption("disableCreateSuggest", false, "Disable creating suggest poi/keyword files & Enable creating suggest changes files");
        options.addOption("disableCreateOneTouchPOI", false, "Disable creating one touch poi");
        options.addOption("reUseIndexValueResource", false, "Reuse poi data");
        options.addOption(Option.builder("date").desc("date in string (eg: 20170523)").hasArg(true).required().build());
        options.addOption(Option.builder("sourceDirectory").desc("the directory path").hasArg(true).required().build());
        options.addOption(Option.builder("esuri").desc("the elastic search URI").hasArg(true).required().build());
        options.addOption(Option.builder("indexRename").desc("the Index Name Changed").hasArg(true).build());
        options.addOption(Option.builder("parsePath").desc("the path of parsing results").hasArg(true).build());
        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine cmd = parser.parse(options, args);
            String directoryPath = cmd.getOptionValue("sourceDirectory");
            dateString = cmd.getOptionValue("date");
            indexRename = cmd.getOptionValue("indexRename");
            // Without -indexRename the indices take the date as their name, e.g. 20170523_m.
            if (indexRename == null) indexRename = dateString;
            baseUri = cmd.getOptionValue("esuri");
            parsePath = cmd.getOptionValue("parsePath");
            if(parsePath == null) parsePath = ".";
            // Must come after parsePath is settled, since addPath bakes it into the patterns.
            BulkFilePattern.addPath(parsePath);

            // date and sourceDirectory are required options, so this catches only empty values
            // such as -date "".
            if (StringUtils.isEmpty(directoryPath) || StringUtils.isEmpty(dateString)) {
                log.error("directory or date must not be null");
                return;
            }
            log.info("dateString : {}", dateString);
            if (cmd.hasOption("disableCreateIndex")) {
                log.info("Disable creating index procedure");
                disableCreateIndex = true;
            }
            if (cmd.hasOption("disableApplyAlias")) {
                log.info("Disable applying alias procedure");
                disableApplyAlias = true;
            }
            if (cmd.hasOption("disableCreatePOI")) {
                log.info("Disable creating poi files procedure");
                disableCreatePOI = true;
            }
            if (cmd.hasOption("disableCreateSuggest")) {
                log.info("Disable creating suggest poi/keyword files & Enable creating suggest changes files");
                disableCreateSuggest = true;
            }
            if (cmd.hasOption("disableCreateOneTouchPOI")) {
                log.info("Disable creating one touch pois");
                disableCreateOneTouchPOI = true;
            }
            if (cmd.hasOption("reUseIndexValueResource")) {
                log.info("Reuse poi data");
                reUseIndexValueResource = true;
            }
            if (cmd.hasOption("parse") || cmd.hasOption("parseAndSend")) {
                // The bulk files are named as BulkFilePattern scans for them, numbered from 1.
                try {
                    Factory.parseDataFromKTH(dateString, indexRename, directoryPath,
                            BulkFilePattern.poisOutputFilePathAndPattern.pattern.replace("\\d+", "%d"),
                            BulkFilePattern.suggestPOIOutputFilePathAndPattern.pattern.replace("\\d+", "%d"),
                            BulkFilePattern.suggestKeywordOutputFilePathAndPattern.pattern.replace("\\d+", "%d"),
                            BulkFilePattern.oneTouchPOIOutputFilePathAndPattern.pattern.replace("\\d+", "%d"),
                            disableCreateOneTouchPOI, disableCreatePOI, reUseIndexValueResource);
                } catch (ClassNotFoundException | VersionMismatchException | ObjectExistsException e) {
                    // A parser failure stops the run before any sending, even with -parseAndSend.
                    log.error(e.getMessage(), e);
                    return;
                }
            }
            // With -parseAndSend this runs after parsing in the same call, so it sends the files
            // just written.
            if (cmd.hasOption("send") || cmd.hasOption("parseAndSend")) {
                // create indices.
                if(!disableCreateIndex) {
                    // A failed index creation stops the run before any file is sent or alias
                    // moved.
                    if (!_createIndices(disableCreatePOI, disableCreateSuggest, disableCreateOneTouchPOI)) {
                        log.info("create indices failed.");
                        log.info(" -- FINISH -- ");
                        return;
                    }
                }
                // A null result (parsePath cannot be listed) flows on to foundAndSendFiles, which
                // only warns.
                List<File> poiFiles = processingFiles(BulkFilePattern.poisOutputFilePathAndPattern.pattern);
                sendAllFiles(poiFiles);
                if(!disableApplyAlias) {
                    _aliasing();
                }
            } else if (!cmd.hasOption("parse")) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("loader", options);
            }
        } catch (ParseException e) {
            // Also reached when date, sourceDirectory or esuri is missing, since they are declared
            // required.
            log.error(e.getMessage(), e);
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("loader", options);
        }
    }

    /**
     * Sends the file groups in a fixed order, POI first and suggest alias keyword last. Each group
     * is scanned just before it is sent; the POI files are passed in because main has already
     * scanned them.
     */
    private static void sendAllFiles(List<File> poiFiles) throws IOException {
        foundAndSendFiles(poiFiles, "poi");
        List<File> suggestPoiFiles =  processingFiles(BulkFilePattern.suggestPOIOutputFilePathAndPattern.pattern);
        foundAndSendFiles(suggestPoiFiles, "suggest poi");
        List<File> suggestKeywordFiles  = processingFiles(BulkFilePattern.suggestKeywordOutputFilePathAndPattern.pattern);
        foundAndSendFiles(suggestKeywordFiles, "suggest keyword");
        List<File> oneTouchPoiFiles  = processingFiles(BulkFilePattern.oneTouchPOIOutputFilePathAndPattern.pattern);
        foundAndSendFiles(oneTouchPoiFiles, "one touch poi");
        List<File> suggestPoiChanges = processingFiles(BulkFilePattern.suggestPOIChangesOutputFilePathAndPattern.pattern);
        foundAndSendFiles(suggestPoiChanges, "suggest poi changes");
        List<File> suggestKeywordChanges = processingFiles(BulkFilePattern.suggestKeywordChangesOutputFilePathAndPattern.pattern);
        foundAndSendFiles(suggestKeywordChanges, "suggest keyword changes");
        List<File> suggestAliasKeyword = processingFiles(BulkFilePattern.suggestAliasBaseKeywordOutputFilePathAndPattern.pattern);
        foundAndSendFiles(suggestAliasKeyword, "suggest alias keyword");
    }

    /**
     * null means the directory could not be listed and only logs a warning; an empty list sends
     * nothing and logs nothing.
     */
    public static void foundAndSendFiles(List<File> files, String type) throws IOException {
        if(files == null) {
            log.warn("{} files is empty", type);
            return;
        }
        if(files.size() > 0) {
            for (File f : files) {
                log.info("Found:{}", f.getName());
            }
            log.info("Send Files(" + type + ") to Elasticsearch");
            _send(files);
        }
    }

    /**
     * Splits "<dir>/<regex>" at the last "/" and lists the files in dir whose names fully match
     * the regex. For example, "./ldms-pois-elasticsearch-\d+.json" gives directory "." and matches
     * ldms-pois-elasticsearch-12.json. Without a "/" the current directory is used.
     */
    public static List<File> processingFiles(String fileNameAndPattern) {
        String directory;
        String filePattern;
        if(System.getProperty("os.name").contains("Windows")) {
            // The patterns join the directory and the file-name regex with "/" on Windows too,
            // so the split point is the last "/".
            int lastSeparatorPos = fileNameAndPattern.lastIndexOf("/");
            if(lastSeparatorPos > -1) {
                directory = fileNameAndPattern.substring(0, lastSeparatorPos);
                filePattern = fileNameAndPattern.substring(lastSeparatorPos+1);
            }else {
                directory = "./";
                filePattern = fileNameAndPattern;
            }
        }else {
            int lastSeparatorPos = fileNameAndPattern.lastIndexOf("/");
            if(lastSeparatorPos > -1) {
                directory = fileNameAndPattern.substring(0, lastSeparatorPos);
                filePattern = fileNameAndPattern.substring(lastSeparatorPos+1);
            }else {
                directory = "./";
                filePattern = fileNameAndPattern;
            }
        }
        // String.matches needs the whole name to match. The listing order is whatever the file
        // system returns, so files are not necessarily sent in number order.
        File[] poiFiles = new File(directory).listFiles((dir, name) -> {
            return name.matches(filePattern);
        });
        // listFiles gives null when the directory does not exist or cannot be read.
        if(poiFiles == null) return null;
        return Arrays.asList(poiFiles);
    }

    /**
     * PUTs one index-creation body per enabled index type. uris and files are parallel lists, and
     * count indexes files, moving forward only on a 200. The first non-200, timeout or failed
     * request stops the loop and returns false.
     */
    private static boolean _createIndices(boolean disableCreatePOI, boolean disableCreateSuggest, boolean disableCreateOneTouchPOI) {
        // Stays true only if every queued PUT returns 200; with all three disable flags set,
        // nothing is sent and true is returned.
        boolean result = true;
        // create indices
        httpClient = HttpAsyncClients.createDefault();
        httpClient.start();

        List<String> uris = new ArrayList<>();
        List<String> files = new ArrayList<>();

        if (!disableCreatePOI) {
            // Elasticsearch index names must be lowercase, hence toLowerCase; e.g. indexRename
            // 20170523 gives <baseUri>20170523_m.
            uris.add(baseUri + indexRename.toLowerCase() + "_m");
            files.add(createPoiIndexFilePath);
        }
        if (!disableCreateSuggest) {
            uris.add(baseUri + indexRename.toLowerCase() + "_suggest");
            files.add(createSuggestIndexFilePathNew);
        }
        if (!disableCreateOneTouchPOI) {
            uris.add(baseUri + indexRename.toLowerCase() + "_m_onetouchpoi");
            files.add(createOneTouchPOIIndexFilePath);
        }

        int count = 0;
        try {
            for (String uri : uris) {
                HttpPut put = new HttpPut(uri);
                put.setHeader("Content-type", "application/json");

                System.out.println("file sent url:" + uri);
                // files.get(count) is the body for this uri because count grows only on success
                // and a failure breaks out. A missing resource throws NullPointerException, which
                // the catch does not cover, so it escapes after the finally closes the client.
                InputStreamEntity entity = new InputStreamEntity(Objects.requireNonNull(Thread.currentThread().getContextClassLoader().getResourceAsStream(files.get(count))), ContentType.APPLICATION_JSON);
                put.setEntity(entity);
                Future<HttpResponse> response = httpClient.execute(put, null);
                // Waits up to 200 seconds; past that, TimeoutException sets result to false. Any
                // status other than 200 fails the run, including the error Elasticsearch returns
                // for an index that already exists.
                HttpResponse res = response.get(200, TimeUnit.SECONDS);

                int putStatus = res.getStatusLine().getStatusCode();
                if (putStatus == 200) {
                    log.info("create indices done : {}", uri);
                    count = count + 1;
                } else {
                    log.info("create indices failed : {} ", uri);
                    log.error(res.toString());
                    result = false;
                    break;
                }
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static void _send(List<File> files) throws IOException {
        if (files != null) {
            // files that failed to send
            List<File> failList = new ArrayList<>();

            // Directories are created up front so the renames below have a target.
            File doneDir = new File(parsePath+"/done_" + dateString);
            File todoDir = new File(parsePath+"/todo_" + dateString);

            if (!doneDir.exists()) doneDir.mkdirs();
            if (!todoDir.exists()) todoDir.mkdirs();

            long lastTime = System.currentTimeMillis();
            for (File f : files) {
                log.info("Trying to send the file({}) to server", f.getName());
                boolean ok = _sendBulkByHTTP(f);
                // runningTime is the time since the previous file finished, or since the loop
                // began, so it covers this file's countPois and request.
                long curTime = System.currentTimeMillis();

                if (ok) {
                    log.info("File:{}, sent->Done, runningTime:{}", f.getName(), (curTime - lastTime));
                    f.renameTo(new File(doneDir + "/" + f.getName()));
                } else {
                    log.info("File:{}, error, runningTime:{}", f.getName(), (curTime - lastTime));
                    // Failed files leave parsePath too, so a rerun of -send does not pick them up
                    // from there.
                    f.renameTo(new File(todoDir + "/" + f.getName()));
                    failList.add(f);
                }

                lastTime = curTime;
            }

            // report the files that failed
            if(failList.size() != 0) {
                // The listed File objects still print their old paths, since renameTo leaves a
                // File's own path unchanged.
                log.warn("remain file list size:{}, data : {}",failList.size(), failList.toString());
            }
        } else {
            log.info("Nothing to do");
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean _sendBulkByHTTP(File file) throws IOException {
        httpClient = HttpAsyncClients.createDefault();
        httpClient.start();

        HttpPost post = new HttpPost(baseUri + "_bulk");
        post.setHeader("Content-type", "application/json");
        FileEntity entity = new FileEntity(file, ContentType.APPLICATION_JSON);
        post.setEntity(entity);

        try {
            // Counted before the request so the response's item count can be checked against it.
            int requiredCount = countPois(file);
            int effected = 0;
            Future<HttpResponse> response = httpClient.execute(post, null);
            // Waits up to 300 seconds per file.
            HttpResponse res = response.get(300, TimeUnit.SECONDS);
            int status = res.getStatusLine().getStatusCode();

            if (status == 200) {
                // check results from elastic search.
                ObjectMapper mapper = new ObjectMapper();
                Map resultObject = mapper.readValue(res.getEntity().getContent(), Map.class);
                // A missing "errors" key fails the file just like errors=true.
                if(resultObject.containsKey("errors") && !(boolean)resultObject.get("errors")) {
                    if(resultObject.containsKey("items")) {
                        List items = (List) resultObject.get("items");
                        effected = items.size();
                        // Example: a 2000-line file has 1000 documents, so 1000 items are
                        // required. On a mismatch, effected keeps the item count for the log
                        // below.
                        if(effected == requiredCount) {
                            effected = 0;
                            // Recounts from zero. Items keyed other than "update", such as
                            // "index", never count, so a file of index actions fails the check
                            // below.
                            for (Object item : items) {
                                Map itemInMap = (Map) item;
                                if (itemInMap.containsKey("update")) {
                                    Map update = (Map) itemInMap.get("update");
                                    if ((update.containsKey("result") && (update.get("result").equals("created") ||
                                            update.get("result").equals("updated"))) || update.get("result").equals("noop")) {
                                        effected = effected + 1;
                                    }
                                }
                            }

                            if (effected == requiredCount) {
                                log.info("Ok, file:{}, effected:{}", file.getName(), effected);
                                return true;
                            }
                        }
                    }
                }
            } else {
                log.error("File:{}, error:{}", file.getName(), res.getStatusLine().getReasonPhrase());
                return false;
            }

            // Reached for every 200 response that fails a check; effected shows either the item
            // count or the recount, whichever was set last.
            log.error("File:{}, Status OK, but it has an error, required:{}, effected:{}", file.getName(), requiredCount, effected);
            return false;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
            return false;
        } finally {
            httpClient.close();
        }
    }

    /**
     * Counts newline bytes and halves them, since each bulk document takes an action line and a
     * source line. Example: 6 newlines give 3, and 7 also give 3 by integer division. A last line
     * without a trailing newline is not counted.
     */
    public static int countPois(File file) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] c = new byte[1024];
            int count = 0;
            int readChars;
            while ((readChars = is.read(c)) != -1) {
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') ++count;
                }
            }
            return count == 0 ? 0 : count / 2;
        } finally {
            is.close();
        }
    }

    /**
     * Points the three public aliases at this run's indices. GET _aliases lists every index with
     * its aliases, and older holders are queued for removal. One POST then adds and removes
     * together, which Elasticsearch applies as a single atomic change. Returns false only when
     * that POST is not 200.
     */
    private static boolean _aliasing() throws IOException {
        ArrayList<AliasData> aliasList = new ArrayList<>();
        List<String> aliasNames = Arrays.asList("place_m", "keyword_m", "onetouchpois_m");
        List<String> newIndices = Arrays.asList(indexRename.toLowerCase() + "_m", indexRename.toLowerCase() + "_suggest", indexRename.toLowerCase() + "_m_onetouchpoi");

        CloseableHttpClient httpClient = HttpClientBuilder.create().build();

        HttpGet getAliases = new HttpGet(baseUri + "_aliases");
        getAliases.setHeader("Accept", "application/json");
        CloseableHttpResponse aliasesResponse = httpClient.execute(getAliases);
        int status = aliasesResponse.getStatusLine().getStatusCode();

        // If the listing fails, the POST still goes out with only the three add actions, so old
        // indices keep their aliases as well.
        if (status == 200) {
            HttpEntity entity = aliasesResponse.getEntity();

            BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
            String result = "";
            String line;
            while ((line = br.readLine()) != null) {
                result += line;
            }

            if (result != null) {
                ObjectMapper mapper = new ObjectMapper();
                // The top level maps each index name to an object whose "aliases" maps alias names
                // to settings, e.g. {"20170522_m":{"aliases":{"place_m":{}}}}.
                HashMap<String, HashMap> resultMap = (HashMap) mapper.readValue(result, new TypeReference<HashMap<String, Object>>() {

                });

                if (resultMap != null && resultMap.keySet().size() > 0) {
                    for (String key : resultMap.keySet()) {
                        // Values that are not objects are skipped rather than cast.
                        if (resultMap.get(key) instanceof HashMap) {

                            HashMap<String, HashMap> map = resultMap.get(key);
                            if (map != null) {
                                HashMap<String, HashMap> aliasMap = map.get("aliases");
                                // An index qualifies if it carries a "place_m", "keyword_m" or
                                // "onetouchpois_m" alias and is not one of this run's indices (a
                                // rerun of the same day adds to them). Only those three aliases of
                                // it are queued for removal; its other aliases stay.
                                if (aliasMap != null && !newIndices.contains(key) && (aliasMap.containsKey("place_m") || aliasMap.containsKey("keyword_m") || aliasMap.containsKey("onetouchpois_m"))) {
                                    for (String k : aliasMap.keySet()) {
                                        // Example: an old index 20170522_suggest with aliases
                                        // keyword_m and extra queues only (20170522_suggest,
                                        // keyword_m).
                                        if (aliasNames.contains(k)) aliasList.add(new AliasData(key, k));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // add aliases and remove the existing ones
        String actionString = "{\"actions\" : [ {\"add\" : { \"index\" : \"" + indexRename.toLowerCase() + "_m\" , \"alias\" : \"place_m\"} }, "
                + "{\"add\" : { \"index\" :\"" + indexRename.toLowerCase() + "_suggest\" , \"alias\" : \"keyword_m\"} }, "
                + "{\"add\" : { \"index\" : \"" + indexRename.toLowerCase() + "_m_onetouchpoi\" , \"alias\" : \"onetouchpois_m\"} } ";

        // The three adds are always sent, whatever disable flags were set, so each target index
        // must exist for Elasticsearch to accept the request.
        if (aliasList.size() > 0) {
            for (AliasData alias : aliasList) {
                // Each remove is appended with a leading comma after the adds; e.g. one queued
                // alias gives four actions in total.
                actionString += ",{ \"remove\" : {\"index\" : \"" + alias.getIndex() + "\", \"alias\" : \"" + alias.getAlias() + "\"} }";
            }
        }

        actionString += "] }";

        // Sent as UTF-8 text; the Content-type header set below marks it as JSON.
        StringEntity actions = new StringEntity(actionString, "UTF-8");
        HttpPost updateAliases = new HttpPost(baseUri + "_aliases");
        updateAliases.setHeader("Content-type", "application/json");
        updateAliases.setEntity(actions);
        CloseableHttpResponse response = httpClient.execute(updateAliases);
        status = response.getStatusLine().getStatusCode();
        httpClient.close();

        if (status == 200) {
            log.info("add alias done");
        } else {
            log.info("add alias failed");
            return false;
        }
        return true;
    }
}
