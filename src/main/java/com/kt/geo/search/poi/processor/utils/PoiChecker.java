/*
 * Command-line batch check of four pipe-delimited data files (PM, RT, PA, AL) for one date in a
 * source directory. main parses the options into the static path fields and stops early if any
 * name in must_have_files.txt is absent. It then loads the tab-separated check and except rule
 * files into maps keyed by file code and attribute, and loads each data file into a disk-backed
 * map keyed by row index. Two threaded passes run over every file: one counts duplicate IDs, the
 * other hands rows to RuleUtil.stringAnalyzer, whose shared RuleUtil.results counts are collected
 * afterwards. Each result set is written as JSON under sourceDir/results and POSTed to the search
 * URI, and the required codes that no PA row carries are written out last.
 */
package com.kt.geo.search.poi.processor.utils;

import com.kt.geo.search.common.util.Rule;
import com.kt.geo.search.common.util.RuleUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.clapper.util.misc.FileHashMap;
import org.slf4j.LoggerFactory;

public class PoiChecker {
    private final static Logger log = LogManager.getLogger(PoiChecker.class);

    private final static org.slf4j.Logger logger = LoggerFactory.getLogger(PoiChecker.class);

    /**
     * Created and closed again inside each _sendResults call, so no connection outlives a single
     * POST.
     */
    private static CloseableHttpAsyncClient httpClient = null;
    /**
     * These defaults are overwritten by main from the required options before any other method
     * reads them.
     */
    private static String baseUri = "http://203.0.113.10:9200/";
    private static String dateString = "20180730";
    private static String directoryPath = "./";
    private static String rulePath = "./";
    private static String resultPath = "./";
    /**
     * Sets both the chunk size (rows divided by threadNum, rounded up) and the thread count
     * (threadNum + 1) used by idCheck and threadAnalyze.
     */
    private static int threadNum = 100;

    public static void main(String... args) throws InterruptedException, IOException {

        Options options = new Options();
        options.addOption(Option.builder("date").desc("date in string (eg: 20170523)").hasArg(true).required().build());
        options.addOption(Option.builder("sourceDir").desc("the directory path").hasArg(true).required().build());
        options.addOption(Option.builder("ruleDir").desc("the rule path").hasArg(true).required().build());
        options.addOption(Option.builder("esuri").desc("the elastic search URI").hasArg(true).required().build());


        CommandLineParser parser = new DefaultParser();

        try {
            // All four options are required, so a missing one throws ParseException, which is
            // printed, and the job ends with no output.
            CommandLine cmd = parser.parse(options, args);
            directoryPath = cmd.getOptionValue("sourceDir");
            rulePath = cmd.getOptionValue("ruleDir");
            dateString = cmd.getOptionValue("date");
            resultPath = directoryPath + "/results";
            baseUri = cmd.getOptionValue("esuri");
            File resultDir = new File(resultPath);
            if (!resultDir.exists()) {
                resultDir.mkdirs();
            }
            // Exposes the results directory as a system property named log.path.
            System.setProperty("log.path", resultPath);

            // Only an explicitly empty argument reaches this branch, because absent options
            // already fail in parse.
            if (StringUtils.isEmpty(directoryPath) || StringUtils.isEmpty(dateString)) {
                logger.error("directory or date must not be null");
                return;
            }

            // A missing name stops the whole job before any rule or data file is read.
            List<String> mustHaveFiles = loadFileList(rulePath + "/must_have_files.txt", dateString);
            // Only regular files directly inside the folder are listed, and the comparison is by
            // bare file name.
            Set<String> fileList = listFilesForFolder(new File(directoryPath));
            for (String fileName : mustHaveFiles) {
                if (!fileList.contains(fileName)) {
                    logger.error("{} is not exist!!!", fileName);
                    return;
                }
            }

            // Both maps are shaped file code, then attribute, then the rules for that pair.
            Map<String, Map<String, List<Rule>>> regex = new HashMap<>();
            Map<String, Map<String, List<Rule>>> exceptRegex = new HashMap<>();

            makeRegexMap(rulePath + "/check_rule.txt", regex);
            makeRegexMap(rulePath + "/except_rule.txt", exceptRegex);

            Map<Integer, String> PMfile = loadFile(directoryPath + "/AMPOI_PM_" + dateString + ".txt", "PM");
            Map<Integer, String> RTfile = loadFile(directoryPath + "/AMPOI_RT_" + dateString + ".txt", "RT");
            Map<Integer, String> PAfile = loadFile(directoryPath + "/AMPOI_PA_" + dateString + ".txt", "PA");
            Map<Integer, String> ALfile = loadFile(directoryPath + "/AMPOI_AL_" + dateString + ".txt", "AL");

            Map<String, Integer> idCheckResults = new HashMap<>();
            // With 1000 rows the chunk size is ceil(1000 / 100) = 10, so threads 0 to 99 cover
            // keys 0 to 999 and thread 100 finds only nulls.
            idCheck("PM", PMfile, (int) Math.ceil(((double) PMfile.size() / threadNum)), idCheckResults);
            idCheck("RT", RTfile, (int) Math.ceil(((double) RTfile.size() / threadNum)), idCheckResults);
            idCheck("PA", PAfile, (int) Math.ceil(((double) PAfile.size() / threadNum)), idCheckResults);
            idCheck("AL", ALfile, (int) Math.ceil(((double) ALfile.size() / threadNum)), idCheckResults);
            // Posts one duplicate count per file code, for example {"date":…,"PM":0,"RT":2}.
            _sendResults(makeResults(resultPath + "/poi_id.json", idCheckResults), "/results");

            threadAnalyze(regex, exceptRegex, "PM", PMfile, (int) Math.ceil(((double) PMfile.size() / threadNum)));
            threadAnalyze(regex, exceptRegex, "RT", RTfile, (int) Math.ceil(((double) RTfile.size() / threadNum)));
            threadAnalyze(regex, exceptRegex, "PA", PAfile, (int) Math.ceil(((double) PAfile.size() / threadNum)));
            threadAnalyze(regex, exceptRegex, "AL", ALfile, (int) Math.ceil(((double) ALfile.size() / threadNum)));

            // RuleUtil.results is static and is filled by all four threadAnalyze calls, so it
            // holds the totals across every file.
            Map<String, Integer> results = RuleUtil.results;

            _sendResults(makeResults(resultPath + "/poi_integrity.json", results), "/results");
            List<String> mustHaveCodes = loadFile(rulePath + "/must_have_codes.txt");

            Set<String> paCodes = new HashSet<>();
            // Field 2 of every PA row is collected, so a PA row with fewer than three fields
            // throws ArrayIndexOutOfBoundsException.
            PAfile.forEach((k, v) -> {
                String[] atts = StringUtils.splitPreserveAllTokens(v, "|");
                paCodes.add(atts[2]);
            });

            // Lists each required code that does not occur in field 2 of any PA row, one a line.
            File file = new File(resultPath + "/poi_codes.json");
            // Despite the .json name, the output is plain text with one code per line, and any
            // earlier file at this path is replaced.
            FileWriter fw = new FileWriter(file);
            mustHaveCodes.forEach(code -> {
                if (!paCodes.contains(code)) {
                    try {
                        fw.write(code + "\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            fw.close();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to baseUri + "/poicheck" + type + "/" + today as yyyyMMdd, so type "/results" gives
     * …/poicheck/results/<today>. It waits up to 300 seconds. A non-200 status only logs the body,
     * and interruption, execution errors and timeouts are printed and swallowed. When makeResults
     * returned "", an empty body is posted.
     */
    private static void _sendResults(String entity, String type) throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Calendar c1 = Calendar.getInstance();
        String strToday = sdf.format(c1.getTime());

        httpClient = HttpAsyncClients.createDefault();
        httpClient.start();

        HttpPost post = new HttpPost(baseUri + "/poicheck" + type + "/" + strToday);
        post.setHeader("Content-type", "application/json");
        StringEntity strEntity = new StringEntity(entity, ContentType.APPLICATION_JSON);
        post.setEntity(strEntity);
        try {
            Future<HttpResponse> response = httpClient.execute(post, null);
            HttpResponse res = response.get(300, TimeUnit.SECONDS);
            int status = res.getStatusLine().getStatusCode();
            if (status != 200) {
                logger.error("Error message: entity:{}", entity);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        } finally {
            httpClient.close();
        }
    }

    public static Set<String> listFilesForFolder(final File folder) {
        Set<String> fileLists = new HashSet<>();
        // listFiles returns null when the path is not a readable directory, which makes this loop
        // throw NullPointerException.
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isFile()) {
                fileLists.add(fileEntry.getName());
            }
        }
        return fileLists;
    }

    private static List<String> loadFileList(String fileName, String dateString) throws IOException {
        BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(new File(fileName)), StandardCharsets.UTF_8));
        List<String> list = new ArrayList<>();
        String line;
        while ((line = br.readLine()) != null) {
            // Only a line made entirely of digits is swapped whole for the -date value, so file
            // names with an embedded date are compared verbatim.
            if (line.matches("\\d+")) {
                line = line.replaceAll("\\d+", dateString);
            }
            list.add(line);
        }
        br.close();
        return list;
    }

    private static List<String> loadFile(String fileName) throws IOException {
        BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(new File(fileName)), StandardCharsets.UTF_8));
        List<String> list = new ArrayList<>();
        String line;
        while ((line = br.readLine()) != null) {
            list.add(line);
        }
        br.close();
        return list;
    }

    /**
     * Builds the JSON by hand in HashMap iteration order, and keys are inserted without escaping.
     * The counter i leaves the comma off the last pair. The PrintWriter creates or truncates the
     * file even when results is null or empty; in that case nothing is written and "" is returned,
     * as it also is when the file cannot be opened.
     */
    private static String makeResults(String resultFilePath, Map<String, Integer> results) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Calendar c1 = Calendar.getInstance();
        String strToday = sdf.format(c1.getTime());
        String tempStr = "";
        try (PrintWriter pw = new PrintWriter(resultFilePath)) {
            tempStr += "{";
            int i = 0;
            if (results != null && results.size() > 0) {
                tempStr += "\"date\":\"" + strToday + "\",";
                for (String key : results.keySet()) {
                    i++;
                    if (i < results.keySet().size()) {
                        tempStr += "\"" + key + "\":" + results.get(key) + ",";
                    } else {
                        tempStr += "\"" + key + "\":" + results.get(key);
                    }
                }
                tempStr += "}";
                pw.print(tempStr);
                return tempStr;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Reads with the platform default charset, whereas the other readers here use UTF-8. Rows go
     * into a FileHashMap backed by the path db/temp, so the map's contents live on disk rather
     * than on the heap.
     */
    private static Map<Integer, String> loadFile(String fileName, String code) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        Map<Integer, String> lineMap = new FileHashMap("db/temp");

        String line;
        int lineCount = 0;
        while ((line = reader.readLine()) != null) {
            if (++lineCount == 1) {
                continue;
            }
            lineMap.put(lineCount - 2, line);

            if (logger.isInfoEnabled() && lineCount % 10000 == 0) {
                logger.info("AMPOI_{} LineCount:{} passed", code, lineCount);
            }
        }
        reader.close();

        return lineMap;
    }

    /**
     * Skips the header line, then keeps only lines that split into exactly 10 tab-separated
     * fields; shorter or longer lines are dropped without notice. A non-numeric grade in field 4
     * throws NumberFormatException and ends the run.
     */
    private static void makeRegexMap(String ruleFilePath, Map<String, Map<String, List<Rule>>> regex) throws IOException {
        File regsFile = new File(ruleFilePath);
        BufferedReader checkReader = new BufferedReader(new InputStreamReader(
                new FileInputStream(regsFile), Charset.forName("UTF-8")));
        List<Rule> rules = new ArrayList<>();
        Set<String> fileCodeSet = new HashSet<>();
        Set<String> attributeSet = new HashSet<>();
        String line;
        int lineCount = 0;
        while ((line = checkReader.readLine()) != null) {
            if (++lineCount == 1) {
                continue;
            }
            String[] lineCut = line.split("\\t");   //File_code,attribute,기준정보,type,grade,정규표현식,보유건수 임계치,default,except_check,comment"

            if (lineCut.length == 10) {
                Rule rule = new Rule(lineCut[0], lineCut[1], lineCut[2], lineCut[3], Integer.parseInt(lineCut[4]), lineCut[5], lineCut[6], Boolean.valueOf(lineCut[7]), Boolean.valueOf(lineCut[8]), lineCut[9]);
                rules.add(rule);
                fileCodeSet.add(rule.getFileCode());
                attributeSet.add(rule.getAttribute());
            }
        }

        // Rules are grouped by scanning the full rule list for every code and attribute pair,
        // keeping only pairs that have at least one rule. A code therefore maps only to the
        // attributes its own rules name.
        for (String fileCode : fileCodeSet) {
            Map<String, List<Rule>> innerRegex = new HashMap<>();
            for (String attribute : attributeSet) {
                List<Rule> tempRules = new ArrayList<>();
                for (Rule rule : rules) {
                    if (rule.getFileCode().equals(fileCode) && rule.getAttribute().equals(attribute)) {
                        tempRules.add(rule);
                    }
                }
                if (tempRules != null && tempRules.size() > 0) {
                    innerRegex.put(attribute, tempRules);
                }

            }
            // An existing entry for the same file code is replaced rather than merged.
            regex.put(fileCode, innerRegex);
        }
        checkReader.close();
    }

    /**
     * regex.get(code) or exceptRegex.get(code) is null when a rule file has no line for that code,
     * and that null is passed on to stringAnalyzer as it is.
     */
    private static void threadAnalyze(Map<String, Map<String, List<Rule>>> regex, Map<String, Map<String, List<Rule>>> exceptRegex, String code, Map<Integer, String> file, int chunkSize) throws InterruptedException {
        List<Thread> threads = new ArrayList<>();
        logger.info("Start file: " + code);
        // Runs threadNum + 1 threads, and thread t reads keys t*chunkSize to t*chunkSize + chunkSize
        // - 1. With 250 rows and 100 threads, chunkSize is 3, so keys 0 to 302 are visited. Keys
        // past 249 return null and are skipped by the isNotEmpty check. An empty file gives
        // chunkSize 0, so no thread does any work.
        for (int t = 0; t < threadNum + 1; t++) {
            int finalT = t;
            Thread thread = new Thread(() -> {
                for (int i = 0; i < chunkSize; i++) {
                    int lineCount = finalT * chunkSize + i;
                    String line = file.get(lineCount);
                    if (StringUtils.isNotEmpty(line)) {
                        // lineCount + 2 turns the map key back into the line number of the source
                        // file, matching loadFile's header skip.
                        RuleUtil.stringAnalyzer(line, regex.get(code), exceptRegex.get(code), code, lineCount + 2);
                    }

                    // Logs progress whenever a thread's key is a multiple of 10000, whether or not
                    // a row was present at that key.
                    if (logger.isInfoEnabled() && lineCount % 10000 == 0) {
                        logger.info("AMPOI_{} LineCount:{} passed", code, lineCount);
                    }
                }
            });
            thread.start();
            threads.add(thread);
        }

        // Threads are never joined. Instead, each polling pass sleeps 2 seconds for every thread
        // still alive, and a Set keeps threads seen twice from being counted twice. The method
        // returns only when every started thread has been seen finished.
        Set<Thread> doneThread = new HashSet<>();

        while (true) {
            for (Thread t : threads) {
                if (!t.isAlive()) {
                    doneThread.add(t);
                } else {
                    Thread.sleep(2000);
                }
            }
            if (doneThread.size() == threads.size()) {
                break;
            }
        }
    }

    /**
     * Counts how often each value in field 0 occurs across the file's rows, then reports how many
     * distinct IDs occur more than once.
     */
    private static void idCheck(String code, Map<Integer, String> file, int chunkSize, Map<String, Integer> idCheckResults) throws InterruptedException {
        List<Thread> threads = new ArrayList<>();
        // merge on a ConcurrentHashMap updates each count atomically, so several threads can add
        // to the same ID.
        ConcurrentHashMap<String, Integer> idMap = new ConcurrentHashMap<>();
        logger.info("Start id integrity check: " + code);
        // Uses the same chunking as threadAnalyze: threadNum + 1 threads, each reading chunkSize
        // consecutive keys. Keys past the last row yield null.
        for (int t = 0; t < threadNum + 1; t++) {
            int finalT = t;
            Thread thread = new Thread(() -> {
                for (int i = 0; i < chunkSize; i++) {
                    int lineCount = finalT * chunkSize + i;
                    String line = file.get(lineCount);
                    // A key past the last row gives a null line and a null split result, and the
                    // emptiness check below keeps that result from being read.
                    String[] atts = org.apache.commons.lang3.StringUtils.splitPreserveAllTokens(line, "|");
                    if (StringUtils.isNotEmpty(line)) {
                        idMap.merge(atts[0], 1, Integer::sum);
                    }

                    if (logger.isInfoEnabled() && lineCount % 10000 == 0) {
                        logger.info("idCheck: AMPOI_{} LineCount:{} passed", code, lineCount);
                    }
                }
            });
            thread.start();
            threads.add(thread);
        }

        Set<Thread> doneThread = new HashSet<>();

        // Same wait as in threadAnalyze: a 2-second sleep for each thread still alive, until every
        // thread has finished.
        while (true) {
            for (Thread t : threads) {
                if (!t.isAlive()) {
                    doneThread.add(t);
                } else {
                    Thread.sleep(2000);
                }
            }
            if (doneThread.size() == threads.size()) {
                break;
            }
        }

        // Counts distinct IDs, not extra rows: for IDs A, B, A, A, A has count 3 and the result is
        // 1.
        AtomicInteger duplicateCount = new AtomicInteger();
        idMap.forEach((k, v) -> {
            if (v > 1) {
                duplicateCount.getAndAdd(1);
                logger.info("{} file: \"{}\" is duplicated.", code, k);
            }
        });
        // Stored under the file code, so later calls add new keys to the shared map that main
        // turns into poi_id.json.
        idCheckResults.put(code, duplicateCount.intValue());
    }
}
