/*
 * Copies extension.status from POIs in a source index (place_m unless a second argument names
 * another) onto documents with the same id in the destination index named by the first argument.
 * It scrolls the source documents that have that field, fetching only id and extension.status, and
 * sends one partial update per hit whose status is a string, waiting for each update before
 * sending the next.
 */
package com.kt.geo.search.poi.processor.utils;

import com.kt.geo.search.common.util.elasticsearch.ClientHelper;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.engine.DocumentMissingException;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;

public class POIStatusSync {
    private static final Logger log = LogManager.getLogger(POIStatusSync.class);

    public static void main(String... args) {
        if (args.length < 1) {
            log.error("Dest index needed");
            return;
        }

        String destIndexName = args[0];
        String sourceIndexName = "place_m";

        if (args.length >= 2) {
            sourceIndexName = args[1];
        }

        log.info("SourceIndex:{}", sourceIndexName);
        log.info("DestIndex:{}", destIndexName);

        log.info("Start POI Status sync");

        final TransportClient client = ClientHelper.getInstance().getClientForSearch();

        SearchResponse scrollResp = client.prepareSearch(sourceIndexName)
                .setTypes("pois")
                .addSort("_doc", SortOrder.ASC)
                .setScroll(new TimeValue(60000))
                .setQuery(QueryBuilders.existsQuery("extension.status"))
                .setFetchSource(new String[]{"id", "extension.status"}, null)
                .setSize(5000).get();

        long total = scrollResp.getHits().totalHits;
        log.info("POI Count: {} (will be applied)", total);

        // With no matching documents, no further scroll page is requested.
        if (total > 0) {

            do {
                for (SearchHit hit : scrollResp.getHits().getHits()) {
                    Map<String, Object> data = hit.getSourceAsMap();
                    // The fetched source map itself becomes the partial document, so id and
                    // extension.status are merged into the destination document without replacing
                    // its other fields.
                    if (data != null && data.containsKey("id") && data.containsKey("extension") && data.get("extension") instanceof Map) {
                        Map<String, Object> extension = (Map<String, Object>) data.get("extension");
                        if (extension != null && extension.containsKey("status") && extension.get("status") instanceof String) {
                            // Without upsert, an update fails for ids that are absent from the
                            // destination index; such an id is skipped. Each update is awaited,
                            // as the client's threads would not keep the JVM alive for it.
                            UpdateRequestBuilder updateRequestBuilder = client.prepareUpdate(destIndexName, "pois", (String) data.get("id"));
                            updateRequestBuilder.setDoc(data);
                            // The updated source is not sent back, as nothing here reads it.
                            updateRequestBuilder.setFetchSource(false);
                            try {
                                updateRequestBuilder.get();
                            } catch (DocumentMissingException e) {
                                log.debug("Not in {}: {}", destIndexName, data.get("id"));
                            }
                        }
                    }
                }
                // The next page is fetched after the current page's updates finish; the loop ends
                // on the first empty page.
                scrollResp = client.prepareSearchScroll(scrollResp.getScrollId()).setScroll(new TimeValue(60000)).execute().actionGet();
            } while (scrollResp.getHits().getHits().length != 0);
        }

        log.info("POI Status synced");

    }
}
