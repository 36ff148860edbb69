/*
 * Batches partial-document updates into Elasticsearch bulk requests and sends them synchronously
 * once a count threshold is reached, or on close. Callers add documents one at a time; each is
 * serialized to JSON and queued as an update that never creates a missing document. Every
 * bucketSize additions the batch is sent and replaced, while success and "document missing"
 * counters accumulate across all sends. A background thread started in the constructor logs and
 * clears error-situation counts every ten minutes until close interrupts it.
 */
package com.kt.geo.search.poi.processor.utils.es;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.kt.geo.search.common.util.elasticsearch.ClientHelper;
import com.kt.geo.search.common.util.elasticsearch.ESDataIndic;
import com.kt.geo.search.common.util.elasticsearch.ESType;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.xcontent.XContentType;

public class BulkManager {
    private static final Logger log = LogManager.getLogger(BulkManager.class);

    TransportClient client = null;
    BulkRequest request = null;
    /**
     * requestCount is the size of the current batch and is reset after each send, while
     * totalReqCount counts every document added since construction.
     */
    int requestCount = 0, totalReqCount = 0, documentMissingCount = 0;
    private int completeCount = 0;
    private ObjectMapper mapper;
    private ConcurrentHashMap<String, Integer> errorSituations = new ConcurrentHashMap<>();
    private Thread statusCheckThread;
    private int bucketSize = 10000;

    /**
     * The no-argument constructor runs first, so the client, mapper, first request and report
     * thread all exist before the default bucket size of 10000 is overridden.
     */
    public BulkManager(int bucketSize) {
        this();
        this.bucketSize = bucketSize;
    }

    public BulkManager() {
        mapper = new ObjectMapper();
        // With this setting, objects with no serializable properties become {} instead of making
        // serialization throw.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        initRequest();
        // This line relies on initRequest having just obtained the client.
        log.info("Create BulkManager, cluster name->{}", client.settings().get("cluster.name"));
        // Reports collected error situations every 10 minutes
        statusCheckThread = new Thread(() -> {
            log.info("Error Handling Thread started");
            while (true) {
                try {
                    if (!errorSituations.isEmpty()) {
                        errorSituations.forEach((k, v) -> {
                            log.info("[ErrorReport], situation:{}, occurCount:{} within 10 minutes", k, v);
                        });
                        errorSituations.clear();
                    }
                    // An interrupt from close during this sleep lands in the catch below and ends
                    // the thread.
                    Thread.sleep(10 * 60 * 1000);
                } catch (InterruptedException e) {
                    log.trace(e.getMessage());
                    return;
                }
            }
        });
        statusCheckThread.start();
    }

    public synchronized void add(ESDataIndic index, ESType type, String id, Object obj) throws IOException, ExecutionException, InterruptedException {
        if (request == null) initRequest();
        // Because upsert is off, an id absent from the index fails with a document-missing error
        // rather than creating the document, and send counts that failure.
        request.add(new UpdateRequest(index.getIndex(), type.name(), id).doc(mapper.writeValueAsBytes(obj), XContentType.JSON).docAsUpsert(false));

        requestCount++;
        totalReqCount++;
        checkAndCall();
    }

    private synchronized void initRequest() {
        request = new BulkRequest();
        requestCount = 0;
        client = ClientHelper.getInstance().getClientForSearch();
    }

    private synchronized void checkAndCall() {
        // Since requestCount is reset on every send, the modulo works like an equality test: with
        // bucketSize 10000, the 10000th add gives 10000 % 10000 == 0 and triggers a send.
        if (requestCount % bucketSize == 0) {
            send();
            request = new BulkRequest();
            requestCount = 0;
        }
    }

    public synchronized void close() throws IOException, ExecutionException, InterruptedException {
        try {
            // Only a partial batch can remain here, because full batches were already sent in
            // checkAndCall.
            if (requestCount > 0) send();
            log.info("Destroyed BulkManager, cluster name->{}", client.settings().get("cluster.name"));
        } finally {
            // The report thread is stopped and the client closed even if the final send throws.
            if (statusCheckThread != null) statusCheckThread.interrupt();
            client.close();
        }
    }

    private void send() {
        log.trace("Threshold reached, Try to apply to ES, bCount->{}", requestCount);
        ActionFuture<BulkResponse> bulkResponseActionFuture = client.bulk(request);
        // actionGet blocks until the bulk call completes, so the whole send runs while the caller
        // holds this object's lock.
        BulkResponse bulkResponse = bulkResponseActionFuture.actionGet();

        if (bulkResponseActionFuture.isDone()) {
            if (bulkResponse != null) {
                bulkResponse.iterator().forEachRemaining(ir -> {
                    if (ir.isFailed()) {
                        log.error("Failed, {}", ir.getFailureMessage());
                        // Missing ids are recognised only by this substring in the failure
                        // message.
                        if (ir.getFailureMessage().contains("document missing")) {
                            documentMissingCount++;
                        }
                    } else completeCount++;
                });
                // Both counts are cumulative across all sends, so they are reported against
                // totalReqCount rather than the current batch size.
                log.info("Applied OK, Ingest Time->{}ms, completed count->{}/{}, no id count->{}", bulkResponse.getTookInMillis(), completeCount, totalReqCount, documentMissingCount);
            } else {
                log.error("bulkResponse is null");
            }
        } else {
            log.error("Bulk api call Failed");
        }
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public int getDocumentMissingCount() {
        return documentMissingCount;
    }
}
