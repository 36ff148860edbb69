/*
 * Stand-in for the external address service: it reads plain data files instead of the address
 * database, which cannot be had.
 */
package com.kt.geo.search.addressService;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads one data file of the stand-in from the folder named by the system property
 * {@code addressService.dataDir}. Files are UTF-8, one '|'-separated record per line; blank lines
 * and lines starting with '#' are skipped. Never throws: with no folder set, a missing file or a
 * read error, the records read so far (possibly none) are returned.
 */
public final class DataFiles {
    private static final Logger log = LogManager.getLogger(DataFiles.class);

    /** The system property naming the data folder. */
    public static final String DATA_DIR_PROPERTY = "addressService.dataDir";

    private DataFiles() {
    }

    /**
     * Returns the records of {@code fileName}, each split on '|' into exactly {@code fields} trimmed
     * fields (the last field keeps any further '|'). Records with fewer fields are skipped with a
     * warning.
     */
    public static List<String[]> read(String fileName, int fields) {
        List<String[]> records = new ArrayList<>();
        String dataDir = System.getProperty(DATA_DIR_PROPERTY);
        if (dataDir == null || dataDir.trim().isEmpty()) {
            log.debug("{} is not set; {} gives no records", DATA_DIR_PROPERTY, fileName);
            return records;
        }
        Path path;
        try {
            path = Paths.get(dataDir.trim(), fileName);
        } catch (InvalidPathException e) {
            log.warn("{} is not a valid folder: {}", DATA_DIR_PROPERTY, e.toString());
            return records;
        }
        if (!Files.isRegularFile(path)) {
            log.info("Address stand-in file {} does not exist; it gives no records", path);
            return records;
        }
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] record = line.split("\\|", fields);
                if (record.length < fields) {
                    log.warn("{}:{} has fewer than {} fields; skipped", path, lineNumber, fields);
                    continue;
                }
                for (int i = 0; i < record.length; i++) {
                    record[i] = record[i].trim();
                }
                records.add(record);
            }
        } catch (IOException e) {
            log.warn("Cannot read {}: {}", path, e.toString());
        }
        log.info("Address stand-in read {} records from {}", records.size(), path);
        return records;
    }
}
