package com.kt.geo.search.common.elements.extension.converter;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Converts a ','-separated list into a set of its trimmed, non-empty tokens in input order;
 * blank input gives null.
 */
public class SetStringConverter extends StdConverter<String, Set<String>> {

    @Override
    public Set<String> convert(String value) {
        Set<String> result = new LinkedHashSet<>(CodeSetConverter.split(value));
        return result.isEmpty() ? null : result;
    }
}
