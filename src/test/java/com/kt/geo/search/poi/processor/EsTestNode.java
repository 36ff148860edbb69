package com.kt.geo.search.poi.processor;

import static org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner.newConfigs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

/**
 * One Elasticsearch 5.6 node for the whole test run, started inside the test JVM on free ports
 * with the cluster name that ClientHelper's settings expect. It points ClientHelper at itself
 * through the es.hosts system property and stops when the JVM exits.
 */
public final class EsTestNode {
    private static String httpUri;
    private static int transportPort;

    private EsTestNode() {
    }

    /** The node's HTTP base URI, ending in "/"; starts the node on first call. */
    public static synchronized String httpUri() throws IOException {
        if (httpUri == null) {
            int httpPort = freePort();
            transportPort = freePort();
            ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
            runner.onBuild((i, settings) -> {
                settings.put("http.port", String.valueOf(httpPort));
                settings.put("transport.tcp.port", String.valueOf(transportPort));
            }).build(newConfigs().numOfNode(1).clusterName("poi-processor")
                    .basePath(Files.createTempDirectory("es-test").toString()));
            runner.ensureYellow();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    runner.close();
                    runner.clean();
                } catch (IOException ignored) {
                }
            }));
            System.setProperty("es.hosts", "localhost:" + transportPort);
            httpUri = "http://localhost:" + httpPort + "/";
        }
        return httpUri;
    }

    /** The node's transport port, for child JVMs (-Des.hosts=localhost:port). */
    public static synchronized int transportPort() throws IOException {
        httpUri();
        return transportPort;
    }

    /** The response body (an error's too) of method on the node's path, with an optional x-ndjson body. */
    public static String request(String method, String path, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(httpUri() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-ndjson");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
