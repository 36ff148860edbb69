/*
 * Tests PopularityDataDetector in two ways. One test builds a seed repository, a bare remote
 * cloned from it and a working clone, then lays out a done day and today's CSV with its checksum.
 * It runs the detector's main in a child JVM under a time zone chosen so the local hour is 03 and
 * polls the remote until the zip appears. The other two call compareMD5Hash and compareData in
 * this JVM, the first after setting the detector's static folder path and day.
 */
package com.kt.geo.search.poi.processor.utils;

import static com.kt.geo.search.poi.processor.utils.ApplyPoiPopularityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tech.tablesaw.api.Table;

/**
 * PopularityDataDetector: checksum check, difference.csv against the latest done day, zip, and
 * commit and push of the zip to a local bare repository.
 */
public class PopularityDataDetectorTest {
    /**
     * Header shared by the CSVs built here; rows come from ApplyPoiPopularityTest.row.
     */
    private static final String HEADER = "id,name,c2,c3,c4,c5,c6,c7,c8,c9,c10,c11,c12,master,middle,sub\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates parent folders first, since the day folders do not exist yet; the text is written in
     * the platform charset.
     */
    private static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes());
    }

    @Test
    public void mainWritesDifferenceZipsAndPushes() throws Exception {
        File seed = tmp.newFolder("seed");
        try (Git git = Git.init().setDirectory(seed).call()) {
            write(new File(seed, "README"), "popularity data\n");
            git.add().addFilepattern("README").call();
            // An initial commit gives the bare clone a branch and a HEAD tree, which the polling
            // below resolves.
            git.commit().setMessage("init").call();
        }
        File bare = new File(tmp.getRoot(), "remote.git");
        Git.cloneRepository().setURI(seed.toURI().toString()).setDirectory(bare).setBare(true).call().close();
        File base = new File(tmp.getRoot(), "base");
        // The detector works in this clone, and its push reaches the bare remote.
        Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(base).call().close();

        // a zone whose local hour is 03, so the run goes on to the push
        int hours = Math.floorMod(3 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        // Offsets above 12 are taken as negative to stay within -11..+12: at 14 UTC, 3 - 14 = -11,
        // which is 13 mod 24 and becomes -11 hours, and 14 - 11 = 3.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.ofHours(hours > 12 ? hours - 24 : hours));
        // Fails at once if the UTC hour turned between the two now() calls.
        assertEquals(3, now.getHour());
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMdd");
        String today = now.format(f);
        // Two days back and marked done below, so it is the latest done day to compare with.
        String previous = now.minusDays(2).format(f);
        write(new File(base, previous + "/category-popularity-" + previous + ".csv"),
                HEADER + row("kept", "0.1,0.1,0.1") + row("dropped-1", "0.2,0.2,0.2") + row("dropped-2", "0.3,0.3,0.3"));
        write(new File(base, previous + "/done"), "");
        String csv = HEADER + row("kept", "0.4,0.4,0.4") + row("new", "0.5,0.5,0.5");
        write(new File(base, today + "/category-popularity-" + today + ".csv"), csv);
        // The checksum is the MD5 of the exact CSV text, followed by a newline, so the check
        // passes.
        write(new File(base, today + "/category-popularity-" + today + ".checksum"), DigestUtils.md5Hex(csv) + "\n");

        // Sets the child's default zone to the chosen offset; UTC's offset id Z becomes GMT+00:00,
        // others such as +07:00 become GMT+07:00.
        Process p = new ProcessBuilder("java", "-Duser.timezone=GMT" + now.getOffset().getId().replace("Z", "+00:00"), "-cp", System.getProperty("java.class.path"),
                PopularityDataDetector.class.getName(), "-fileDir", base.getPath(), "-useGit")
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "detector.log")).start();
        String zipPath = today + "/" + today + ".zip";
        boolean pushed = false;
        try (Repository remote = Git.open(bare).getRepository()) {
            // Polls every 500 ms for up to 120 rounds, about a minute, until the zip path is in
            // the remote's HEAD tree; TreeWalk.forPath returns null while it is absent.
            for (int i = 0; i < 120 && !pushed; i++) {
                Thread.sleep(500);
                pushed = TreeWalk.forPath(remote, zipPath, remote.resolve("HEAD^{tree}")) != null;
            }
        } finally {
            // The child is stopped whether or not it has ended, then waited for.
            p.destroyForcibly().waitFor();
        }
        assertTrue("zip pushed to the bare remote", pushed);

        Table difference = Table.read().csv(new File(base, today + "/difference.csv").getPath());
        // Only ids of the done day missing from today are listed: kept appears in both, and new is
        // not a difference.
        assertEquals("[dropped-1, dropped-2]", difference.column("id").asList().toString());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(base, zipPath).toPath()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // Entry names keep the day folder prefix.
        assertTrue(entries.toString(), entries.contains(today + "/difference.csv"));
        assertTrue(entries.toString(), entries.contains(today + "/category-popularity-" + today + ".csv"));
    }

    @Test
    public void checksumMismatchFailsTheCheck() throws Exception {
        // These static fields stay set for any later test in this JVM.
        PopularityDataDetector.BASE_DATAFILES_PATH = tmp.getRoot() + "/";
        PopularityDataDetector.today = "20240102";
        String csv = HEADER + row("a", "0.1,0.1,0.1");
        write(new File(tmp.getRoot(), "20240102/p.csv"), csv);
        // The MD5 of the text plus x cannot match the file, so the check fails; rewriting it with
        // the right sum makes it pass.
        write(new File(tmp.getRoot(), "20240102/p.checksum"), DigestUtils.md5Hex(csv + "x") + "\n");
        assertFalse(PopularityDataDetector.compareMD5Hash());
        write(new File(tmp.getRoot(), "20240102/p.checksum"), DigestUtils.md5Hex(csv) + "\n");
        assertTrue(PopularityDataDetector.compareMD5Hash());
    }

    /** Past 50000 distinct values tablesaw reads the id column as TEXT, not STRING. */
    @Test
    public void differenceOfLargeFiles() throws Exception {
        StringBuilder latest = new StringBuilder("id,v\n");
        StringBuilder current = new StringBuilder("id,v\n");
        // 50005 ids, poi-0 to poi-50004, go into the latest file; the current one leaves out poi-7
        // near the start and poi-50004, the last row.
        for (int i = 0; i < 50005; i++) {
            latest.append("poi-").append(i).append(",1\n");
            if (i != 7 && i != 50004) current.append("poi-").append(i).append(",1\n");
        }
        File l = tmp.newFile("latest.csv");
        File c = tmp.newFile("current.csv");
        write(l, latest.toString());
        write(c, current.toString());

        Table difference = PopularityDataDetector.compareData(l.getPath(), c.getPath());
        assertNotNull(difference);
        // The difference holds exactly those two ids, in the latest file's order.
        assertEquals("[poi-7, poi-50004]", difference.column("id").asList().toString());
    }
}
