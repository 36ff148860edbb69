/*
 * Checks ExistsChecker end to end. It writes a POI data file and one day's fail and success
 * keyword logs into a temporary folder, then serves the data through SearchApiServer on a free
 * local port. It runs ExistsChecker.main against that server and compares the two result files it
 * writes under the index's folder.
 */
package com.kt.geo.search.poi.processor.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.kt.geo.search.searchApi.SearchApiServer;
import com.sun.net.httpserver.HttpServer;

public class ExistsCheckerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void write(File file, String... lines) throws Exception {
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
    }

    @Test
    public void reportsEveryMissedKeywordAndTheRate() throws Exception {
        File dir = tmp.getRoot();
        File data = new File(dir, "pois.txt");
        write(data, "Gangnam Station Starbucks", "Gangnam Station Twosome", "서울역 KTX",
                "address|Seoul Gangnam-gu Teheran-ro 1");
        write(new File(dir, "240101_KTsearchFail.txt"),
                "u1|nowhere", "u2|Gangnam", "u3|nowhere", "u4|teheran-ro", "u5|zzz", "u6|nowhere", "u7|zzz",
                "u8|서울역", "u9|gangnam starbucks", "u10|aaa");
        write(new File(dir, "240101_KTsearchSuccess.txt"), "u1|Twosome", "u2|KTX");

        int port;
        // Binding to port 0 makes the system pick a free port; the socket is closed again before
        // the server binds that same port, so the two do not clash.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HttpServer server = SearchApiServer.start(port, data.getPath());
        try {
            ExistsChecker.main("-uri", "http://localhost:" + port, "-date", "240101", "-sourceDirectory", dir.getPath(),
                    "-index", "place_m", "-parameter", "&from=0", "-concurrentWork", "2");
        } finally {
            // Stopped in finally with no delay, so a failing run does not leave the server holding
            // the port.
            server.stop(0);
        }

        // The expected report counts four of the ten fail keywords as found (Gangnam, teheran-ro,
        // 서울역, gangnam starbucks), so the rate is 4/10 = 40.0; the misses are listed once in
        // dictionary order, then by count: nowhere 3, zzz 2, aaa 1.
        assertEquals("-[ Sorted with dictionary order ]-\naaa\nnowhere\nzzz\n"
                        + "-[ Sorted with occurrence of the word ]-\nnowhere:3\nzzz:2\naaa:1\n"
                        + "AllCount->10,ExistsCount->4,ExistsRate->40.0\n",
                read(new File(dir, "place_m/240101_KTsearchFail_result.txt")));
        // Both success keywords are found, so both miss lists stay empty and the rate is 2/2 =
        // 100.0.
        assertEquals("-[ Sorted with dictionary order ]-\n-[ Sorted with occurrence of the word ]-\n"
                        + "AllCount->2,ExistsCount->2,ExistsRate->100.0\n",
                read(new File(dir, "place_m/240101_KTsearchSuccess_result.txt")));
    }
}
