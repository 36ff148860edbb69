/*
 * Holds a POI together with ranking and keyword-matching settings: a base score, a pattern
 * override, a near-search switch and three keyword sets, all filled and read through plain
 * accessors. When Jackson reads it, the listed inherited properties and any unknown fields are
 * skipped. When it is written, null fields are left out; baseScore and nearSearch are primitives,
 * so they are always written.
 */
package com.kt.geo.search.poi.processor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.kt.geo.search.common.elements.PatternType;
import com.kt.geo.search.poi.processor.poi.POI;

import java.io.Serializable;
import java.util.Set;

@JsonIgnoreProperties(value={"featureClass", "bgm", "_category", "lastUpdateInLDT", "editCode", "romanizer"}, ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LandMark extends POI implements Serializable {
    private float baseScore;

    private PatternType patternOverride;

    private boolean nearSearch;

    private Set<String> matchKeywords;

    private Set<String> relateMatchKeywords;

    private Set<String> matchKeywordsNoNearSearch;

    // Passes null permission and id to POI, giving Jackson a no-argument constructor to build
    // instances before it fills fields through setters.
    public LandMark() {
        super(null, null);
    }

    public LandMark(String permission, String id) {
        super(permission, id);
    }

    public void setBaseScore(float baseScore) {
        this.baseScore = baseScore;
    }

    public void setPatternOverride(PatternType patternOverride) {
        this.patternOverride = patternOverride;
    }

    public void setNearSearch(boolean nearSearch) {
        this.nearSearch = nearSearch;
    }

    public void setMatchKeywords(Set<String> matchKeywords) {
        this.matchKeywords = matchKeywords;
    }

    public void setRelateMatchKeywords(Set<String> relateMatchKeywords) {
        this.relateMatchKeywords = relateMatchKeywords;
    }

    public void setMatchKeywordsNoNearSearch(Set<String> matchKeywordsNoNearSearch) {
        this.matchKeywordsNoNearSearch = matchKeywordsNoNearSearch;
    }

    public float getBaseScore() {
        return baseScore;
    }

    public PatternType getPatternOverride() {
        return this.patternOverride;
    }

    public boolean isNearSearch() {
        return this.nearSearch;
    }

    public Set<String> getMatchKeywords() {
        return this.matchKeywords;
    }

    public Set<String> getRelateMatchKeywords() {
        return this.relateMatchKeywords;
    }

    public Set<String> getMatchKeywordsNoNearSearch() {
        return this.matchKeywordsNoNearSearch;
    }

    @Override
    public String toString() {
        // Appends every field of this class after POI's own text; unset keyword sets print as
        // "null".
        return "LandMark(super=" + super.toString() + ", baseScore=" + this.getBaseScore() + ", patternOverride=" + this.getPatternOverride() + ", nearSearch=" + this.isNearSearch() + ", matchKeywords=" + this.getMatchKeywords() + ", relateMatchKeywords=" + this.getRelateMatchKeywords() + ", matchKeywordsNoNearSearch=" + this.getMatchKeywordsNoNearSearch() + ")";
    }
}
