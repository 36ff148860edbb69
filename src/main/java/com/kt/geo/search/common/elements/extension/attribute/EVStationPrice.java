package com.kt.geo.search.common.elements.extension.attribute;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Charging prices of an EV charger (AMPOI_EC column 3), a map from price kind to price.
 * Raw format: comma-separated {@code kind:price} entries, e.g. {@code "member:300,nonMember:350"}
 * gives {"member":300,"nonMember":350}. A plain decimal price becomes a number, any other
 * text is kept as a string. Entries without a kind or a price are skipped; null or blank input
 * leaves the map empty.
 */
public class EVStationPrice extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(EVStationPrice.class);
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    public EVStationPrice() {
    }

    public void applyData(String raw) {
        if (StringUtils.isBlank(raw)) {
            return;
        }
        for (String entry : raw.split(",")) {
            String kind = StringUtils.substringBefore(entry, ":").trim();
            String price = StringUtils.substringAfter(entry, ":").trim();
            if (kind.isEmpty() || price.isEmpty()) {
                if (StringUtils.isNotBlank(entry)) {
                    log.warn("Price entry '{}' skipped", entry);
                }
                continue;
            }
            put(kind, NUMBER.matcher(price).matches() ? new BigDecimal(price) : price);
        }
    }
}
