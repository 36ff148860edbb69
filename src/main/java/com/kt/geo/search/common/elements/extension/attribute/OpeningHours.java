package com.kt.geo.search.common.elements.extension.attribute;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opening hours of an EV station (AMPOI_EC column 4), a map from day (MON..SUN) to an
 * {@code HH:mm-HH:mm} range. Raw format: ';'-separated entries {@code <days> <range>}, where
 * days is a day, a range of days or a ','-list of both, and range is {@code HH:mm-HH:mm} or
 * {@code 24} (all day). Example: {@code "MON-FRI 09:00-18:00;SAT,SUN 10:00-14:00"}. The raw
 * value {@code "24"} alone means every day 00:00-24:00. Malformed entries are skipped; null or
 * blank input leaves the map empty.
 */
public class OpeningHours extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(OpeningHours.class);
    private static final List<String> DAYS = Arrays.asList("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN");
    private static final Pattern RANGE = Pattern.compile("\\d{2}:\\d{2}-\\d{2}:\\d{2}");
    private static final String ALL_DAY = "00:00-24:00";

    public OpeningHours() {
    }

    public void applyData(String raw) {
        if (StringUtils.isBlank(raw)) {
            return;
        }
        if ("24".equals(raw.trim())) {
            for (String day : DAYS) {
                put(day, ALL_DAY);
            }
            return;
        }
        for (String entry : raw.split(";")) {
            if (StringUtils.isNotBlank(entry) && !applyEntry(entry.trim())) {
                log.warn("Opening hours entry '{}' skipped", entry);
            }
        }
    }

    /** Puts one "days range" entry; false when it is malformed. */
    private boolean applyEntry(String entry) {
        String[] parts = entry.split("\\s+");
        if (parts.length != 2) {
            return false;
        }
        String range = "24".equals(parts[1]) ? ALL_DAY : parts[1];
        if (!RANGE.matcher(range).matches()) {
            return false;
        }
        boolean any = false;
        for (String days : parts[0].toUpperCase().split(",")) {
            int from = DAYS.indexOf(StringUtils.substringBefore(days, "-"));
            int to = days.contains("-") ? DAYS.indexOf(StringUtils.substringAfter(days, "-")) : from;
            if (from < 0 || to < from) {
                continue;
            }
            for (int i = from; i <= to; i++) {
                put(DAYS.get(i), range);
                any = true;
            }
        }
        return any;
    }
}
