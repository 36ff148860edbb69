/*
 * Command-line tool that checks whether keywords from two input files still find results on a
 * search service. For each of the Fail and Success files it reads lines, takes the text after the
 * last '|' as a keyword, and sends one GET per keyword through a fixed thread pool that shares one
 * pooled HTTP client and atomic counters. After waiting until every submitted request has
 * completed, it writes the keywords that found nothing to a result file under a directory named
 * after the index. They are listed first in dictionary order and then by how often they occurred,
 * followed by the totals and a hit rate.
 */
package com.kt.geo.search.poi.processor.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Multisets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.core.util.FileUtils;

public class ExistsChecker {

    /**
     * Sizes both the thread pool and the HTTP connection pool; it is replaced only when the
     * concurrentWork option is all digits, otherwise 12 stays.
     */
    private static int concurrentWork = 12;

    /**
     * One mapper shared by every worker thread to turn response bodies into maps.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public static void main(String... args) {

        Options options = new Options();

        // Five options are marked required, so a missing one makes parse throw ParseException,
        // which ends up in the stack trace printed at the bottom of main.
        Option uriOption = Option.builder("uri")
                .desc("uri (eg: https://dev.search.example:10001/search/v1.0/pois)")
                .hasArg(true).required().build();

        Option dateOption = Option.builder("date")
                .desc("date in string (eg: 20170523)")
                .hasArg(true).required().build();

        Option sourceDirectoryOption = Option.builder("sourceDirectory")
                .desc("the directory path")
                .hasArg(true).required().build();

        Option indexOption = Option.builder("index")
                .desc("the index name")
                .hasArg(true).required().build();

        // Appended verbatim after the encoded keyword, which is why it has to begin with &, e.g.
        // &size=10.
        Option parameterOption = Option.builder("parameter")
                .desc("need to start with &")
                .hasArg(true).required().build();

        Option authKeyOption = Option.builder("authKey")
                .desc("AuthKey, Optional (eg: Bearer <AUTH_TOKEN>)")
                .hasArg(true).build();

        Option concurrentWorkOption = Option.builder("concurrentWork")
                .desc("concurrentWork, Optional (default 12, eg: 12)")
                .hasArg(true).build();

        options.addOption(uriOption);
        options.addOption(dateOption);
        options.addOption(sourceDirectoryOption);
        options.addOption(indexOption);
        options.addOption(parameterOption);
        options.addOption(authKeyOption);
        options.addOption(concurrentWorkOption);

        CommandLineParser parser = new DefaultParser();

        // Drives two passes: the Fail input first, then the Success input, each with its own pool,
        // client and result file.
        String[] suffix = {"Fail", "Success"};
        try {
            CommandLine cmd = parser.parse( options, args );
            String date = cmd.getOptionValue("date");
            String sourceDir = cmd.getOptionValue("sourceDirectory");
            String index = cmd.getOptionValue("index");

            String uri = cmd.getOptionValue("uri");
            String parameter = cmd.getOptionValue("parameter");

            String authKey = null;
            if (cmd.hasOption("authKey")) {
                authKey = cmd.getOptionValue("authKey");
            }

            if (cmd.hasOption("concurrentWork") && StringUtils.isNumeric(cmd.getOptionValue("concurrentWork"))) {
                concurrentWork = Integer.valueOf(cmd.getOptionValue("concurrentWork"));
            }

            // authKey is reassigned above, so the lambdas can only capture this effectively final
            // copy.
            final String copiedAuthKey = authKey;

            System.out.println("Uri->" + uri);
            System.out.println("SourceDir->" + sourceDir);
            System.out.println("Index->" + index);
            if (StringUtils.isNotEmpty(authKey)) {
                // Only the presence of a key is printed, never its value.
                System.out.println("AuthKey->" + "****");
            }
            System.out.println("Date->" + date);
            System.out.println("ConcurrentWork->" + concurrentWork);
            System.out.println("Parameter->" + parameter);

            String loggingDir = sourceDir + "/" + index;

            FileUtils.mkdir(new File(loggingDir), true);

            for (String suf : suffix) {
                // FileWriter without append, so each run overwrites the file; e.g. sourceDir
                // /data, index poi, date 20170523 and suffix Fail give
                // /data/poi/20170523_KTsearchFail_result.txt.
                BufferedWriter bw = new BufferedWriter(new FileWriter(loggingDir + "/" + date + "_KTsearch" + suf + "_result.txt"));

                // Input is read as UTF-8 from the source directory itself, e.g.
                // /data/20170523_KTsearchFail.txt.
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(sourceDir + "/" + date + "_KTsearch" + suf + ".txt"), "UTF-8"));

                // Counts repeats: a keyword that misses three times ends up with count 3 here but
                // appears only once in the sorted set.
                ConcurrentHashMultiset<String> wordNotSearchedMultiSet  = ConcurrentHashMultiset.create();
                // filled from several worker threads
                Set<String> wordNotSearched                             = Collections.synchronizedSet(new TreeSet<>());
                // allCount counts only requests whose response was handled; existsCount counts the
                // hits among them.
                AtomicLong allCount    = new AtomicLong(0L);
                AtomicLong existsCount = new AtomicLong(0L);

                String line;
                int k = 0;
                // Compared against the pool's completed task count to detect when every request
                // has finished.
                long submitted = 0;

                CloseableHttpClient client = HttpClientBuilder.create()
                        .setMaxConnTotal(concurrentWork)
                        .setMaxConnPerRoute(concurrentWork)
                        .setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy()).build();
                // An unbounded queue sits behind the fixed pool, so the whole file is submitted
                // before any waiting starts.
                ExecutorService executor = Executors.newFixedThreadPool(concurrentWork);

                try {
                    while ( (line = br.readLine() ) != null ) {
                        // With no '|' in the line, lastIndexOf gives -1 and the whole line becomes
                        // the keyword; a|b|cafe gives cafe.
                        String keyword = line.substring(line.lastIndexOf("|") + 1);

                        executor.submit(() -> {
                            try {
                                // Only the keyword is URL-encoded; uri, path and parameter are
                                // concatenated as given.
                                HttpGet get = new HttpGet(uri + "/search/v1.0/pois?terms=" + URLEncoder.encode(keyword, "UTF-8") + parameter);

                                if (StringUtils.isNotEmpty(copiedAuthKey)) {
                                    get.addHeader("Authorization", copiedAuthKey);
                                }
                                get.addHeader("x-search-index", index);
                                get.addHeader("Content-Type", "application/json");

                                ResponseHandler<Boolean> responseHandler = response -> {
                                    HashMap content = mapper.readValue(response.getEntity().getContent(), HashMap.class);
                                    // A hit is a positive numberOfPois, or else a non-empty
                                    // residentialAddress list.
                                    if (content.containsKey("numberOfPois") && (int)content.get("numberOfPois") > 0) {
                                        return true;
                                    } else if (content.containsKey("residentialAddress")) {
                                        ArrayList addresses = (ArrayList)content.get("residentialAddress");
                                        if (CollectionUtils.isNotEmpty(addresses)) {
                                            return true;
                                        }
                                    }

                                    // Neither kind of hit, but the response has
                                    // specifiablePOIInfo, so a note line goes to the result file
                                    // before the keyword counts as missing.
                                    if (content.containsKey("specifiablePOIInfo")) {
                                        bw.write("[FOUND:SPECIAL:BUTNOTEXISTS] keyword:" + keyword + "\n");
                                    }
                                    return false;
                                };


                                // The handler reads the body inside execute, so the client
                                // consumes the response and frees the connection for the next
                                // task.
                                boolean exists = client.execute(get, responseHandler);
                                allCount.addAndGet(1);

                                if ( exists ) {
                                    existsCount.addAndGet(1);
                                } else {
                                    // Recorded in both collections so the two result sections stay
                                    // consistent.
                                    wordNotSearchedMultiSet.add(keyword);
                                    wordNotSearched.add(keyword);
                                    System.err.println("[NotExists] keyword:" + keyword);
                                }



                            } catch (IOException ex) {
                                try {
                                    // Failed requests are written as ERROR lines only; they never
                                    // reach allCount or the not-found lists.
                                    bw.write("[ERROR] keyword:" + keyword + "," + ex.getMessage() + "\n");
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                System.err.println("keyword:" + keyword + "," + ex.getMessage());
                            }
                        });
                        submitted++;
                    }

                    // Takes no more tasks and polls every 50 ms until every submitted request is
                    // done; prints progress every 2000 polls, about every 100 seconds.
                    executor.shutdown();
                    while (true) {
                        try {
                            k++;
                            if (executor.isTerminated()) {
                                break;
                            } else if (((ThreadPoolExecutor) executor).getCompletedTaskCount() == submitted) {
                                break;
                            } else {
                                if (k % 2000 == 0) {
                                    System.out.println("Passed->" + allCount.get());
                                    k = 0;
                                }
                                Thread.sleep(50);
                            }
                        } catch (InterruptedException e) {
                            // An interrupt is printed and polling continues, so the wait is not
                            // cut short.
                            System.err.println(e.getMessage());
                        }
                    }

                    // The TreeSet gives dictionary order in this first section.
                    bw.write("-[ Sorted with dictionary order ]-\n");

                    wordNotSearched.forEach(s -> {
                        try {
                            bw.write(s + "\n");
                        } catch (IOException e) {
                            System.err.println("S->" + s + ",message->" + e.getMessage());
                        }
                    });

                    bw.write("-[ Sorted with occurrence of the word ]-\n");

                    // Entries with the highest count come first, e.g. cafe:3 before bank:1.
                    Multisets.copyHighestCountFirst(wordNotSearchedMultiSet).entrySet()
                            .forEach(s -> {
                                try {
                                    bw.write(s.getElement() + ":" + s.getCount() + "\n");
                                } catch (IOException e) {
                                    System.err.println("S->" + s.getElement() + ",count->" + s.getCount() + ",message->" + e.getMessage());
                                }
                            });
                    // A percentage as a float, e.g. 850 hits out of 1000 gives 85.0; with no
                    // handled responses, 0/0 prints NaN.
                    bw.write("AllCount->" + allCount.get() + ",ExistsCount->" + existsCount.get()
                            + ",ExistsRate->" + (existsCount.get() * 100.0f / allCount.get()) + "\n");

                    System.out.println("AllCount->" + allCount.get() + ",ExistsCount->" + existsCount.get()
                            + ",ExistsRate->" + (existsCount.get() * 100.0f / allCount.get() ));
                } finally {
                    // Runs even when an IOException escapes the pass; closing the writer flushes
                    // it, and the outer catch then skips any remaining pass.
                    client.close();
                    bw.close();
                    br.close();
                    executor.shutdown();
                }
            }

        } catch (IOException e) {
            // Missing input files and write failures end the run with a single message.
            System.err.println("Error->" + e.getMessage());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

}
