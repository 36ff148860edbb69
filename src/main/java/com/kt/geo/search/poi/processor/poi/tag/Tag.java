/*
 * Holds one tag record, which TagParser fills from a delimited line. Jackson writes it as JSON,
 * leaving out null fields and the ignored edit code and timestamp. Identity rests on tagId alone:
 * equals treats null and empty ids as the same, and hashCode matches that, so tags can be kept in
 * sets or maps keyed by id regardless of their other fields.
 */
package com.kt.geo.search.poi.processor.poi.tag;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NON_NULL drops any field whose value is null from the JSON, so a tag parsed with empty columns
 * still shows those keys, because empty strings are not null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Tag implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(Tag.class);
    private String tagId;
    private String parentTagId;
    private String name;
    private String code;
    private String IsDistanceOrdered;
    /**
     * The ignore on the field and on its setter hides editCode in both directions, even though its
     * getter carries no annotation.
     */
    @JsonIgnore
    private String editCode;
    @JsonIgnore
    private ZonedDateTime lastUpdateInLDT;

    /**
     * Renders the timestamp in UTC with a trailing Z whatever zone it holds, so
     * 2020-01-01T09:00+09:00 becomes 2020-01-01T00:00:00Z. It is ignored by Jackson, so it never
     * appears as a JSON property.
     */
    @JsonIgnore
    public String getLastUpdate(){
        if (lastUpdateInLDT != null) {
            return lastUpdateInLDT.format(DateTimeFormatter.ISO_INSTANT);
        }else{
            return null;
        }
    }

    public Tag(){}


    /**
     * Only tagId matters; parent, name, code and time are ignored. A null id and an empty id count
     * as equal, so two tags with ids "" and null are equal. Ids "A" and "A" are equal even with
     * different names.
     */
    @Override
    public boolean equals(Object tag) {
        if (tag != null && tag instanceof Tag) {
            Tag tag1 = (Tag) tag;
            if (StringUtils.isEmpty(tag1.getTagId())) {
                return StringUtils.isEmpty(this.getTagId());
            } else {
                return StringUtils.equals(tag1.getTagId(), this.getTagId());
            }
        } else {
            return false;
        }
    }

    /**
     * Hashes tagId alone; a null and an empty tagId both hash to 0, as equals treats them alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(tagId);
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setParentTagId(String parentTagId) {
        this.parentTagId = parentTagId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setIsDistanceOrdered(String IsDistanceOrdered) {
        this.IsDistanceOrdered = IsDistanceOrdered;
    }

    @JsonIgnore
    public void setEditCode(String editCode) {
        this.editCode = editCode;
    }

    @JsonIgnore
    public void setLastUpdateInLDT(ZonedDateTime lastUpdateInLDT) {
        this.lastUpdateInLDT = lastUpdateInLDT;
    }

    public String getTagId() {
        return this.tagId;
    }

    public String getParentTagId() {
        return this.parentTagId;
    }

    public String getName() {
        return this.name;
    }

    public String getCode() {
        return this.code;
    }

    public String getIsDistanceOrdered() {
        return this.IsDistanceOrdered;
    }

    public String getEditCode() {
        return this.editCode;
    }

    public ZonedDateTime getLastUpdateInLDT() {
        return this.lastUpdateInLDT;
    }

    public String toString() {
        return "Tag(tagId=" + this.getTagId() + ", parentTagId=" + this.getParentTagId() + ", name=" + this.getName() + ", code=" + this.getCode() + ", IsDistanceOrdered=" + this.getIsDistanceOrdered() + ", editCode=" + this.getEditCode() + ", lastUpdateInLDT=" + this.getLastUpdateInLDT() + ")";
    }
}
