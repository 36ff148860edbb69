/*
 * Runs SearchRankKeywords.main in this JVM on daily success and fail keyword files named by yyMMdd
 * and checks the terms.txt it writes into the source folder. Keyword counts persist between main
 * calls, so each test can see the other's keywords.
 */
package com.kt.geo.search.poi.processor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchRankKeywordsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void write(File dir, String name, String... lines) throws Exception {
        Files.write(new File(dir, name).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    @Test
    public void ranksKeywordsOfAllDaysAndKeepsTheTopResultCount() throws Exception {
        File dir = tmp.getRoot();
        // cafe 4, pharmacy 3, hospital 2, bank 1; "a|b|" counts as "b" (empty fields are dropped).
        write(dir, "240101_KTsearchSuccess.txt", "u1|cafe", "u2|pharmacy", "u3|hospital|");
        // A line without a separator still counts, with the whole line as the keyword: bank.
        write(dir, "240101_KTsearchFail.txt", "u1|cafe", "bank");
        write(dir, "240102_KTsearchSuccess.txt", "u4|x|cafe", "u5|pharmacy");
        write(dir, "240102_KTsearchFail.txt", "u6|cafe", "u7|pharmacy", "u8|hospital");
        // day 03 has no files: that day is skipped and the run goes on

        SearchRankKeywords.main("-sourceDir", dir.getPath(), "-fileCount", "3", "-yearMonth", "2401", "-resultCount", "3");

        // fileCount 3 covers days 01 to 03 of 2401, and resultCount 3 keeps cafe, pharmacy and
        // hospital in count order, cutting bank.
        assertEquals(Arrays.asList("cafe", "pharmacy", "hospital"),
                Files.readAllLines(new File(dir, "terms.txt").toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void emptyAndSeparatorOnlyLinesAreSkippedAndTheRestOfTheDayIsRead() throws Exception {
        File dir = tmp.newFolder("blank");
        // Each keyword once, so the other test's top three stay the same (the counts are shared).
        write(dir, "240201_KTsearchSuccess.txt", "u1|museum", "", "u2|library", "|||", "u3|gallery");
        write(dir, "240201_KTsearchFail.txt", "u4|stadium");

        // Only 240201 is read; a result count of 100 keeps every keyword.
        SearchRankKeywords.main("-sourceDir", dir.getPath(), "-fileCount", "1", "-yearMonth", "2402", "-resultCount", "100");

        // containsAll rather than equality, since keywords from the other test may also be listed.
        assertTrue(Files.readAllLines(new File(dir, "terms.txt").toPath(), StandardCharsets.UTF_8)
                .containsAll(Arrays.asList("museum", "library", "gallery", "stadium")));
    }
}
