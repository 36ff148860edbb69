/*
 * Command-line job that loads per-place popularity values from a dated CSV, optionally after
 * pulling and unzipping a remote archive, and merges an optional difference CSV over them. It then
 * sends every entry to a search index as a partial update through BulkManager. main parses the
 * options and calls applyPopularity, which can also write the same updates as bulk JSON files. A
 * "done" marker file is created in the dated folder when the count of complete plus
 * document-missing entries equals the number of entries.
 */
package com.kt.geo.search.poi.processor.utils;

import com.kt.geo.search.common.util.elasticsearch.ESDataIndic;
import com.kt.geo.search.common.util.elasticsearch.ESType;
import com.kt.geo.search.poi.processor.poi.Factory;
import com.kt.geo.search.poi.processor.poi.MapBuilder;
import com.kt.geo.search.poi.processor.poi.popularity.Popularity;
import com.kt.geo.search.poi.processor.utils.es.BulkManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplyPoiPopularity {
    private final static Logger log = LoggerFactory.getLogger(ApplyPoiPopularity.class);

    /**
     * fileDir and date are required options, so a missing one raises ParseException; its stack
     * trace is printed and main returns without System.exit. makeFile and isPull are flags that
     * take no value.
     */
    public static void main(String... args) throws InterruptedException, IOException {
        String fileDir = "./";
        String date = "";
        String resultDir = "./";
        String index = "place_m";
        boolean makeFile = false;
        boolean isPull = false;

        Options options = new Options();

        options.addOption(Option.builder("fileDir").desc("absolute path of a popularity file")
                .hasArg(true).required().build());
        options.addOption(Option.builder("date").desc("date of a popularity file")
                .hasArg(true).required().build());
        options.addOption(Option.builder("index").desc("index name (eg: 20210907_m or place_m)")
                .hasArg(true).build());
        options.addOption(Option.builder("makeFile").desc("write a bulk json file").build());
        options.addOption(Option.builder("isPull").desc("is pull").build());
        options.addOption(Option.builder("resultDir").desc("absolute path (include file name) of a bulk json file")
                .hasArg(true).build());

        //# step1. option에 지정된 값을 읽어온다.
        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine cmd = parser.parse(options, args);

            if(cmd.hasOption("index")){
                index = cmd.getOptionValue("index");
            }
            fileDir = cmd.getOptionValue("fileDir");
            date = cmd.getOptionValue("date");

            if(cmd.hasOption("makeFile")){
                makeFile = true;
            }

            if(cmd.hasOption("resultDir")){
                resultDir = cmd.getOptionValue("resultDir");
            }

            if(cmd.hasOption("isPull")){
                isPull = true;
            }

            // The result directory is created here because the bulk files are later opened inside
            // it directly.
            File result = new File(resultDir);
            if(!result.exists()){
                result.mkdirs();
            }

            applyPopularity(fileDir, date, index, makeFile, resultDir, isPull);

            System.exit(0);
        } catch (ParseException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    public static void applyPopularity(String fileDir, String date, String index, boolean makeFile, String resultDir, boolean isPull) throws IOException, ExecutionException, InterruptedException {
        //# step2. target index 를 설정한다.

        Map<String, Popularity> popularityMap = new HashMap<>();
        // fileDir is joined by plain concatenation, so it must end with a separator: fileDir
        // "/data/" and date "D" give "/data/D/category-popularity-D.csv".
        String filePath = fileDir + date + "/category-popularity-" + date + ".csv";

        log.info("Target popularity file: {}", filePath);

        // isPull is tested first, so no pull is tried without the flag. The archive
        // fileDir/date/date.zip is unpacked into fileDir/date only when the pull reports success.
        if(isPull && PopularityDataDetector.isSuccessPullFromRemote(fileDir)){
            String zipFilePath = fileDir + date + "/" + date + ".zip";
            unzip(zipFilePath, fileDir + date);
        }

        MapBuilder.buildPopularity(popularityMap, filePath, false);
        log.info("popularityMap: {}", popularityMap.size());

        // Unless index names the same index as place_m, the shared custom enum constant is pointed
        // at it, and that constant is what the BulkManager calls below receive.
        ESDataIndic esDataIndic = ESDataIndic.place_m;
        if(StringUtils.isNotEmpty(index) && !index.equals(esDataIndic.index)){
            esDataIndic = ESDataIndic.custom;
            esDataIndic.setIndex(index);
        }

        log.info("Target index: {}", esDataIndic.index);

        //# step3. 변경된 인기도 정보 반영
        File difference = new File(fileDir + date + "/difference.csv");
        if(difference.exists()){
            log.info("Target difference file");
            MapBuilder.buildPopularity(popularityMap, difference.getPath(), difference.exists());
        }

        if(makeFile){
            // The \d+ part of the name is passed to Factory.makeFileName along with fileCount to
            // build each file name under resultDir.
            String fileNamePattern = "/" + date + "-popularity-\\d+.json";
            int fileCount = 0;
            int requestCount = 0;
            int bucketSize = 10000;

            File popularityFile = new File(Factory.makeFileName(resultDir + fileNamePattern, fileCount));
            BufferedWriter poiWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(popularityFile), StandardCharsets.UTF_8));

            for (final Map.Entry<String, Popularity> popularityEntry : popularityMap.entrySet()) {
                // Each entry writes two lines: an update action keyed by the map key, and a doc
                // line with doc_as_upsert false so that places missing from the index are not
                // created. This line uses the raw index argument, not esDataIndic.
                poiWriter.write("{ \"update\" : { \"_index\" : \"" + index + "\", " + "\"_type\" : \"pois\", \"_id\" : \"");
                poiWriter.write(popularityEntry.getKey());
                poiWriter.write("\" } }\n" + "{\"doc\":" + popularityEntry.getValue().toString() + ",\"doc_as_upsert\":false}\n");

                requestCount++;
                // Files rotate every 10000 entries, so 25000 entries give files 0 and 1 with 10000
                // entries each and file 2 with 5000.
                if (requestCount % bucketSize == 0) {
                    poiWriter.close();
                    requestCount = 0;
                    fileCount++;

                    popularityFile = new File(Factory.makeFileName(resultDir + fileNamePattern, fileCount));
                    poiWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(popularityFile), StandardCharsets.UTF_8));
                }
            }
            poiWriter.close(); // (bucket 사이즈 이하본) 남은 요청 마무리
        }

        // The index is updated through BulkManager whether or not makeFile is set; a failed add is
        // printed and the remaining entries are still sent.
        BulkManager bulkManager = new BulkManager();
        ESDataIndic finalEsDataIndic = esDataIndic;
        popularityMap.forEach((k, v) -> {
                    try {
                        bulkManager.add(finalEsDataIndic, ESType.pois, k, v);
                    } catch (IOException | ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
            });

        bulkManager.close();

        // The counts are read after close. If some entries were neither complete nor
        // document-missing, no marker is written and nothing is logged.
        if(popularityMap.size() == bulkManager.getCompleteCount() + bulkManager.getDocumentMissingCount()){
            File complete = new File(fileDir + date + "/done");
            if(complete.createNewFile()){
                log.info("all done");
            } else {
                log.info("File already exists");
            }
        }
    }

    /**
     * Extracts the archive flat into destDir. Entries whose name has no slash, including top-level
     * folders such as "x/", are skipped, and "x/a.csv" is written as destDir/a.csv. I/O errors are
     * only logged, so applyPopularity goes on to read the CSV anyway.
     */
    private static void unzip(String zipFilePath, String destDir){
        log.info("압축해제 시작");
        File dir = new File(destDir);
        // create output directory if it doesn't exist
        if (!dir.exists()) dir.mkdirs();

        //buffer for read and write data to file
        byte[] buffer = new byte[1024];
        try (FileInputStream fis = new FileInputStream(zipFilePath); ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {
                if (ze.getName().split("/").length == 1) {
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    continue;
                }
                String fileName = ze.getName().split("/")[1];
                File newFile = new File(destDir + File.separator + fileName);
                log.info("Unzipping to "+newFile.getAbsolutePath());
                try (FileOutputStream fos = new FileOutputStream(newFile)) {
                    int len;
                    // Copies the current entry in 1024-byte chunks; read returns -1 at the end of
                    // the entry.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
                zis.closeEntry();
                ze = zis.getNextEntry();
            }
            zis.closeEntry();
            log.info("압축해제 완료");
        } catch (IOException e) {
            log.error(e.getMessage());
            log.error(String.valueOf(e.getCause()));
            log.error("압축해제 실패");
        }
    }
}
