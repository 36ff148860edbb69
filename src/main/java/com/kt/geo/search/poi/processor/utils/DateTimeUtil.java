/*
 * Turns a compact digit timestamp into a ZonedDateTime in the Asia/Seoul zone, logging a warning
 * tagged with the given ids and returning null when the string is empty, of an unsupported length,
 * or unparseable.
 */
package com.kt.geo.search.poi.processor.utils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 날짜 및 시간 유틸리티
 */
public class DateTimeUtil {

    private static final Logger logger = LoggerFactory.getLogger(DateTimeUtil.class);

    /**
     * TimeZone
     */
    public final static String zone = "Asia/Seoul";

    /**
     * 날짜 포맷으로 변경
     * @param refId         참조 ID
     * @param attributeId   주목성 ID
     * @param dateString    날짜
     * @return ZonedDateTime
     */
    public static ZonedDateTime getDateTime(String refId, String attributeId, String dateString) {
        // Stays null on every failure path, so callers have to handle a null result.
        ZonedDateTime ret = null;

        try {
            if (StringUtils.isNotEmpty(dateString)) {
                // Full yyyyMMddHHmmss form, e.g. 20170523143000 becomes 2017-05-23T14:30 at
                // Asia/Seoul.
                if (dateString.length() == 14) {
                    ret = LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                            .atZone(ZoneId.of(zone));
                } else if (dateString.length() == 12) {
                    // Twelve digits lack the century, so 20 is prefixed: 170523143000 becomes
                    // 20170523143000.
                    ret = LocalDateTime.parse("20" + dateString, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                            .atZone(ZoneId.of(zone));
                } else if (dateString.length() == 8) {
                    // Date only: six appended zeros set the time to midnight, e.g. 20170523
                    // becomes 2017-05-23T00:00.
                    ret = LocalDateTime.parse(dateString + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                            .atZone(ZoneId.of(zone));
                } else {
                    logger.warn("Checkout, the poi({}){}'s lastUpdate property's minimum length is 12, but it's {}", refId,
                            attributeId != null ? "(" + attributeId + ")" : "", dateString.length());
                }
            } else {
                logger.warn("Checkout, the poi does not have the last update time\n\tpoi({}){}", refId, attributeId != null ? "(" + attributeId + ")" : "");
            }
        } catch (DateTimeParseException e) {
            // Strings of a supported length whose digits form no valid date, such as month 13, end
            // up here and also yield null.
            logger.warn("Checkout, the poi'dateTime cannot be parsed({})\n\tpoi:({}){}", e.getMessage(), refId, attributeId != null ? "(" + attributeId + ")" : "");
        }

        return ret;
    }

}
