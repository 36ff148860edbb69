package com.kt.geo.search.common.elements.extension.converter;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared base of the EV enum converters: turns a ','-separated list of AMPOI codes into the set
 * of matching enum constants (declaration order). Unknown codes are skipped with a warning;
 * blank input, or input with no known code, gives null. Never throws.
 */
abstract class CodeSetConverter<E extends Enum<E>> extends StdConverter<String, Set<E>> {

    private static final Logger log = LogManager.getLogger(CodeSetConverter.class);

    private final Class<E> type;
    private final Function<E, String> codeOf;

    CodeSetConverter(Class<E> type, Function<E, String> codeOf) {
        this.type = type;
        this.codeOf = codeOf;
    }

    @Override
    public Set<E> convert(String value) {
        Set<E> result = EnumSet.noneOf(type);
        for (String code : split(value)) {
            E constant = byCode(code);
            if (constant == null) {
                log.warn("Unknown {} code '{}' skipped", type.getSimpleName(), code);
            } else {
                result.add(constant);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /** The constant whose AMPOI code is code, or null when there is none. */
    private E byCode(String code) {
        for (E constant : type.getEnumConstants()) {
            if (codeOf.apply(constant).equals(code)) {
                return constant;
            }
        }
        return null;
    }

    /** The trimmed, non-empty ','-separated tokens of value, in order; empty for null. */
    static List<String> split(String value) {
        List<String> tokens = new ArrayList<>();
        if (value != null) {
            for (String token : value.split(",")) {
                if (StringUtils.isNotBlank(token)) {
                    tokens.add(token.trim());
                }
            }
        }
        return tokens;
    }
}
