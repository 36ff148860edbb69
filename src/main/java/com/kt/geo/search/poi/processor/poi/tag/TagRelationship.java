/*
 * Links a reference id to a tag id, with an edit code and a last-update time.
 * TagRelationshipParser builds it from one line. In JSON, refId and editCode are excluded by the
 * class-level ignore list and null fields are dropped, so the output holds at most tagId and
 * lastUpdateInLDT. Unlike Tag it does not override equals or hashCode, so instances compare by
 * identity.
 */
package com.kt.geo.search.poi.processor.poi.tag;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Because refId and editCode are listed here, they are also skipped when JSON is read into this
 * class.
 */
@JsonIgnoreProperties({"refId", "editCode"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TagRelationship implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(TagRelationship.class);
    private String refId;
    private String tagId;
    private String editCode;
    private ZonedDateTime lastUpdateInLDT;

    public TagRelationship() {
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setEditCode(String editCode) {
        this.editCode = editCode;
    }

    public void setLastUpdateInLDT(ZonedDateTime lastUpdateInLDT) {
        this.lastUpdateInLDT = lastUpdateInLDT;
    }

    public String getRefId() {
        return this.refId;
    }

    public String getTagId() {
        return this.tagId;
    }

    public String getEditCode() {
        return this.editCode;
    }

    public ZonedDateTime getLastUpdateInLDT() {
        return this.lastUpdateInLDT;
    }

    public String toString() {
        return "TagRelationship(refId=" + this.getRefId() + ", tagId=" + this.getTagId() + ", editCode=" + this.getEditCode() + ", lastUpdateInLDT=" + this.getLastUpdateInLDT() + ")";
    }
}
