/*
 * Holds three nullable Double popularity scores for a record, filled only through the
 * all-arguments constructor or the setters. Jackson leaves null scores out of its JSON, while
 * toString writes all three keys by hand in a JSON-like form.
 */
package com.kt.geo.search.poi.processor.poi.popularity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Popularity implements Serializable {
    private Double masterPopularity;
    private Double middlePopularity;
    private Double subPopularity;

    /**
     * Unlike the Jackson output, nulls are kept: the scores 1.5, null and 0.2 give {
     * "masterPopularity":1.5, "middlePopularity":null, "subPopularity":0.2}.
     */
    @Override
    public String toString() {
        return "{ \"masterPopularity\":" + masterPopularity + ", \"middlePopularity\":" + middlePopularity + ", \"subPopularity\":" + subPopularity + '}';
    }

    public Double getMasterPopularity() {
        return masterPopularity;
    }

    public Double getMiddlePopularity() {
        return middlePopularity;
    }

    public Double getSubPopularity() {
        return subPopularity;
    }

    public void setMasterPopularity(Double masterPopularity) {
        this.masterPopularity = masterPopularity;
    }

    public void setMiddlePopularity(Double middlePopularity) {
        this.middlePopularity = middlePopularity;
    }

    public void setSubPopularity(Double subPopularity) {
        this.subPopularity = subPopularity;
    }

    /**
     * The only constructor takes all three scores in order (master, middle, sub), and any of them
     * may be null.
     */
    public Popularity(Double masterPopularity, Double middlePopularity, Double subPopularity) {
        this.masterPopularity = masterPopularity;
        this.middlePopularity = middlePopularity;
        this.subPopularity = subPopularity;
    }
}
