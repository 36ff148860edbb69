/*
 * Runs VerificationProcessor in a separate JVM started from the fat jar and drives it only through
 * files. The test builds day folders, drops "parse" trigger files into them, then polls the
 * child's combined output log and the JSON files it writes into jarDir. Every step waits for the
 * "registering" line of a folder before writing its trigger, so the watcher is already watching
 * when the file appears. waitFor does all of the polling.
 */
package com.kt.geo.search.poi.processor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * VerificationProcessor, started as the README says with the built fat jar in its -jarDir, launches
 * LDMSLoader -parse when a parse trigger appears in a date folder of -watchDir.
 */
public class VerificationProcessorIT {
    private static final String JAR = "poi-processor-0.0.1-jar-with-dependencies.jar";

    @Test
    public void parseTriggerLaunchesTheParseAndFoldersWithSpacesAreSkipped() throws Exception {
        File jarDir = Files.createTempDirectory("vp-jar").toFile();
        new File(jarDir, "tmp").mkdir();
        // Paths.get is relative to the working directory, so the jar must already be built under
        // target there or the copy throws before the watcher starts.
        Files.copy(Paths.get("target", JAR), new File(jarDir, JAR).toPath());
        File watchDir = Files.createTempDirectory("vp-watch").toFile();
        File log = new File(jarDir, "watcher.log");
        // redirectErrorStream merges stderr into the log, so every message the waits look for
        // lands in watcher.log.
        Process watcher = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", new File(jarDir, JAR).getPath(),
                VerificationProcessor.class.getName(), "-watchDir", watchDir.getPath(), "-jarDir", jarDir.getPath(),
                "-esuri", "http://localhost:9200", "-msize", "256").redirectErrorStream(true).redirectOutput(log).start();
        try {
            waitFor(() -> read(log).contains("registering: " + watchDir.getPath()));
            // The name contains a space, so the watcher must skip this trigger; the single "Start
            // process." counted below shows it launched nothing.
            File spaced = dayFolder(watchDir, "2024 0101");
            waitFor(() -> read(log).contains("registering: " + spaced.getPath()));
            new File(spaced, "parse").createNewFile();
            waitFor(() -> read(log).contains("Folder name contains whitespace, skipped: 2024 0101"));

            File day = dayFolder(watchDir, "20240101");
            waitFor(() -> read(log).contains("registering: " + day.getPath()));
            new File(day, "parse").createNewFile();
            File pois = new File(jarDir, "ldms-pois-elasticsearch-1.json");
            waitFor(() -> pois.exists() && Files.readAllLines(pois.toPath()).size() == 20
                    && new File(jarDir, "ldms-suggest-keyword-elasticsearch-1.json").exists());
            assertTrue(new File(jarDir, "pid").exists());
            // One more piece than there are markers: "a Start process. b" splits into 2 pieces,
            // giving 1. The limit -1 keeps a trailing empty piece, so a marker at the very end of
            // the log is still counted.
            assertEquals(1, read(log).split("Start process\\.", -1).length - 1);
            // -disableCreateOneTouchPOI is always passed.
            assertTrue(!new File(jarDir, "ldms-onetouchpois-elasticsearch-1.json").exists());
        } finally {
            // This runs even when an assertion fails, and waiting here means the child JVM is gone
            // before the test returns.
            watcher.destroyForcibly().waitFor();
        }
    }

    /** A day folder made beside the watched folder and moved in at once, so it is complete when seen. */
    private static File dayFolder(File watchDir, String name) throws Exception {
        File staging = new File(Files.createTempDirectory("vp-day").toFile(), name);
        staging.mkdir();
        // getResource is turned into a File, so the day resources must sit in a folder on disk.
        // Only the top-level entries are copied.
        for (File f : new File(VerificationProcessorIT.class.getResource("/day/20240101").toURI()).listFiles()) {
            Files.copy(f.toPath(), new File(staging, f.getName()).toPath());
        }
        return Files.move(staging.toPath(), new File(watchDir, name).toPath()).toFile();
    }

    private static String read(File f) throws Exception {
        // A log that does not exist yet reads as empty, so a wait simply keeps polling until the
        // child creates it.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // There are at most 600 checks 200 ms apart, about 120 seconds in all.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(200);
        }
        // The condition is checked once more, so a timeout fails the test instead of passing
        // silently.
        assertTrue(condition.call());
        // The watcher logs "registering" just before it registers the folder: give it that moment.
        Thread.sleep(500);
    }
}
