package com.kt.geo.search.common.util.elasticsearch;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

/**
 * Holds the one Elasticsearch 5.6 transport client of the JVM. The cluster name and hosts come
 * from the classpath resource {@code elasticsearch.properties} ({@code cluster.name},
 * {@code hosts} = comma-separated host:port), each overridden by the system property
 * {@code es.cluster.name} / {@code es.hosts}; the defaults are "poi-processor" and
 * "localhost:9300". The client is created on first use, and again after a caller closed it.
 */
public class ClientHelper {
    private static final Logger log = LogManager.getLogger(ClientHelper.class);

    private static final String RESOURCE = "elasticsearch.properties";
    private static final int DEFAULT_PORT = 9300;
    private static final ClientHelper instance = new ClientHelper();

    private TrackedClient client;

    private ClientHelper() {
    }

    public static ClientHelper getInstance() {
        return instance;
    }

    /**
     * Returns the shared client, creating it when there is none yet or the last one was closed.
     *
     * @throws IllegalArgumentException when a configured host is malformed or cannot be resolved
     */
    public synchronized TransportClient getClientForSearch() {
        if (client == null || client.closed) {
            client = createClient();
        }
        return client;
    }

    private static TrackedClient createClient() {
        Properties properties = new Properties();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(RESOURCE)) {
            if (in != null) {
                properties.load(in);
            } else {
                log.warn("{} not found on the classpath; using defaults", RESOURCE);
            }
        } catch (IOException e) {
            log.warn("Cannot read {}; using defaults: {}", RESOURCE, e.toString());
        }
        String clusterName = System.getProperty("es.cluster.name", properties.getProperty("cluster.name", "poi-processor"));
        String hosts = System.getProperty("es.hosts", properties.getProperty("hosts", "localhost:" + DEFAULT_PORT));

        TrackedClient newClient = new TrackedClient(Settings.builder().put("cluster.name", clusterName).build());
        try {
            for (String host : hosts.split(",")) {
                if (!host.trim().isEmpty()) {
                    newClient.addTransportAddress(toAddress(host.trim()));
                }
            }
        } catch (RuntimeException e) {
            newClient.close();
            throw e;
        }
        if (newClient.connectedNodes().isEmpty()) {
            log.warn("No Elasticsearch node of cluster {} reachable at {}", clusterName, hosts);
        }
        log.info("Transport client created, cluster name->{}, hosts->{}", clusterName, hosts);
        return newClient;
    }

    /** Parses "host:port" (or "host", port 9300). */
    private static InetSocketTransportAddress toAddress(String host) {
        int colon = host.lastIndexOf(':');
        String name = colon < 0 ? host : host.substring(0, colon);
        try {
            int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(host.substring(colon + 1).trim());
            return new InetSocketTransportAddress(InetAddress.getByName(name.trim()), port);
        } catch (NumberFormatException | UnknownHostException e) {
            throw new IllegalArgumentException("Bad Elasticsearch host '" + host + "': " + e, e);
        }
    }

    /** A PreBuiltTransportClient that remembers whether it was closed. */
    private static final class TrackedClient extends PreBuiltTransportClient {
        private volatile boolean closed;

        TrackedClient(Settings settings) {
            super(settings);
        }

        @Override
        public void close() {
            closed = true;
            super.close();
        }
    }
}
