/*
 * Parses one line into a TagRelationship. Unlike the tag parsers it splits only on the pipe
 * character, so a comma-separated line becomes a single field and fails the four-field check. A
 * null or empty line gives null.
 */
package com.kt.geo.search.poi.processor.poi.tag;

import com.kt.geo.search.poi.processor.utils.DataValidationUtil;
import com.kt.geo.search.poi.processor.utils.DateTimeUtil;

import org.apache.commons.lang3.StringUtils;

public class TagRelationshipParser {
    public TagRelationshipParser() {
    }

    public TagRelationship _parse(String line) {
        if (StringUtils.isNotEmpty(line)) {
            String[] atts = DataValidationUtil.getValidAttribute(StringUtils.splitPreserveAllTokens(line, "|"));
            if (atts.length < 4) {
                throw new IllegalArgumentException("cannot parsed data(" + atts.length + "):" + line);
            } else {
                TagRelationship relationship = new TagRelationship();
                // The column order is tag id, ref id, edit code, then time, so the first column is
                // the tag, not the reference.
                relationship.setTagId(atts[0]);
                relationship.setRefId(atts[1]);
                relationship.setEditCode(atts[2]);
                // The ref id is passed first and the tag id second here, while TagParser passes
                // the tag id and a null.
                relationship.setLastUpdateInLDT(DateTimeUtil.getDateTime(relationship.getRefId(), relationship.getTagId(), atts[3]));
                return relationship;
            }
        } else {
            return null;
        }
    }
}
