package com.kt.geo.search.common.util.elasticsearch;

/**
 * Elasticsearch mapping types; the constant's name is the type name.
 */
public enum ESType {
    pois
}
