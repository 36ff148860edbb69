package com.kt.geo.search.common.util.elasticsearch;

/**
 * Target indices of bulk updates. {@code place_m} is the live POI alias; {@code custom} stands
 * for any other index, whose name is set at run time through {@link #setIndex(String)} (this
 * changes the constant for the whole JVM).
 */
public enum ESDataIndic {
    place_m("place_m"),
    custom("custom");

    /** The Elasticsearch index (or alias) name. */
    public String index;

    ESDataIndic(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}
