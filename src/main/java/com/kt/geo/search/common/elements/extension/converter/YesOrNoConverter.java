package com.kt.geo.search.common.elements.extension.converter;

import com.fasterxml.jackson.databind.util.StdConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts a Y/N flag (case-insensitive, trimmed) into TRUE/FALSE. Blank input gives null, as
 * does any other value (logged as a warning).
 */
public class YesOrNoConverter extends StdConverter<String, Boolean> {

    private static final Logger log = LogManager.getLogger(YesOrNoConverter.class);

    @Override
    public Boolean convert(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String flag = value.trim();
        if ("Y".equalsIgnoreCase(flag)) {
            return Boolean.TRUE;
        }
        if ("N".equalsIgnoreCase(flag)) {
            return Boolean.FALSE;
        }
        log.warn("Unknown Y/N value '{}' skipped", value);
        return null;
    }
}
