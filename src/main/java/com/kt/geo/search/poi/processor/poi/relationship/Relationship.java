/*
 * Models a directed, typed link between two ids, serialized to JSON without null fields. Equality
 * and hashing depend only on type and the two ends, so getReversed yields a relationship that is
 * not equal to its source whenever fromId and toId differ.
 */
package com.kt.geo.search.poi.processor.poi.relationship;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * fromId and the raw timestamp stay out of JSON; the timestamp appears instead through
 * getLastUpdate as the "lastUpdate" property.
 */
@JsonIgnoreProperties(value = { "lastUpdateInLDT", "fromId", "editCode" })
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@ToString
@Setter
public class Relationship {
    private String attributeId;
    private String fromId;
    private String toId;
    private String type;
    private String typeShow;

    private String editCode;
    private ZonedDateTime lastUpdateInLDT;

    // Copies only the swapped ends plus type and typeShow, leaving attributeId, editCode and the
    // timestamp null. Null input returns null.
    public static Relationship getReversed(Relationship r) {
        if (r != null) {
            Relationship reversed = new Relationship();
            reversed.setFromId(r.getToId());
            reversed.setToId(r.getFromId());

            reversed.setType(r.getType());
            reversed.setTypeShow(r.getTypeShow());
            return reversed;
        }
        return null;
    }

    public String getLastUpdate() {
        if (this.lastUpdateInLDT != null) {
            // ISO_INSTANT normalizes to UTC, so any zone prints with a trailing Z; for example
            // 09:00+09:00 becomes 00:00Z.
            return lastUpdateInLDT.format(DateTimeFormatter.ISO_INSTANT);
        } else {
            return null;
        }
    }

    // Equal, with equal hash codes, when type, fromId and toId match (null-safe); attributeId,
    // typeShow and editCode are ignored.
    @Override
    public boolean equals(Object relationship) {
        if (relationship != null && (relationship instanceof Relationship)) {
            Relationship r = (Relationship) relationship;
            if (StringUtils.equals(r.getType(), this.getType())) {
                if (StringUtils.equals(r.getToId(), this.getToId())
                        && StringUtils.equals(r.getFromId(), this.getFromId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps HashSet and HashMap lookups consistent
        // with it.
        return Objects.hash(type, toId, fromId);
    }
}
