/*
 * Stand-in for the external search API (GET /search/v1.0/pois?terms=...), which cannot be had:
 * it answers from a data file of POI names and residential addresses instead of the search index.
 */
package com.kt.geo.search.searchApi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Data file (UTF-8, one entry a line): a POI name, or {@code address|<residential address>}.
 * A name or address matches when it contains every space-separated word of {@code terms}
 * (ignoring case). The answer is
 * {@code {"numberOfPois":<count of matching names>,"residentialAddress":[<matching addresses>]}};
 * blank terms match nothing. Headers and other parameters are ignored.
 */
public class SearchApiServer {

    private static final String ADDRESS_PREFIX = "address|";

    private static final ObjectMapper mapper = new ObjectMapper();

    public static HttpServer start(int port, String dataFile) throws IOException {
        List<String> names = new ArrayList<>();
        List<String> addresses = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.startsWith(ADDRESS_PREFIX)) {
                addresses.add(line.substring(ADDRESS_PREFIX.length()).trim());
            } else if (!line.trim().isEmpty()) {
                names.add(line.trim());
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/search/v1.0/pois", exchange -> {
            try {
                if (!"GET".equals(exchange.getRequestMethod()) || !"/search/v1.0/pois".equals(exchange.getRequestURI().getPath())) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                String[] words = terms(exchange).toLowerCase(Locale.ROOT).trim().split("\\s+");
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("numberOfPois", matching(names, words).size());
                answer.put("residentialAddress", matching(addresses, words));
                send(exchange, mapper.writeValueAsBytes(answer));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static String terms(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("terms=")) {
                    return URLDecoder.decode(pair.substring("terms=".length()), "UTF-8");
                }
            }
        }
        return "";
    }

    private static List<String> matching(List<String> entries, String[] words) {
        List<String> found = new ArrayList<>();
        if (words[0].isEmpty()) {
            return found;
        }
        for (String entry : entries) {
            String lower = entry.toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= lower.contains(word);
            }
            if (all) {
                found.add(entry);
            }
        }
        return found;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String... args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: SearchApiServer <port> <dataFile>");
            System.exit(1);
        }
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Search API stand-in listening on port " + args[0] + " with " + args[1]);
    }
}
