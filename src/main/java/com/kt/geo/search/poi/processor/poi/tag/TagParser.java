/*
 * Parses one delimited line into a Tag. The line is split on the pipe character when it holds one,
 * otherwise on commas, keeping empty tokens, and the tokens are passed through
 * DataValidationUtil.getValidAttribute. A null or empty line gives null. A row with fewer than
 * twelve fields throws IllegalArgumentException.
 */
package com.kt.geo.search.poi.processor.poi.tag;

import com.kt.geo.search.poi.processor.utils.DataValidationUtil;
import com.kt.geo.search.poi.processor.utils.DateTimeUtil;

import org.apache.commons.lang3.StringUtils;

public class TagParser {
    public TagParser() {
    }

    public Tag _parseTag(String line) {
        if (StringUtils.isNotEmpty(line)) {
            String[] atts;
            if (StringUtils.contains(line, "|")) {
                atts = DataValidationUtil.getValidAttribute(StringUtils.splitPreserveAllTokens(line, "|"));
            } else {
                atts = DataValidationUtil.getValidAttribute(StringUtils.splitPreserveAllTokens(line, ","));
            }

            // Twelve fields are demanded, yet only indexes 0, 1, 2, 4, 7, 10 and 11 are read; the
            // other columns are skipped.
            if (atts.length < 12) {
                throw new IllegalArgumentException("cannot parsed data(" + atts.length + "):" + line);
            } else {
                Tag tag = new Tag();
                tag.setTagId(atts[0]);
                tag.setParentTagId(atts[1]);
                tag.setName(atts[2]);
                tag.setCode(atts[4]);
                tag.setIsDistanceOrdered(atts[7]);
                tag.setEditCode(atts[10]);
                // The tag id is already set, so it is passed along with a null second argument
                // when the time text in the last column is converted.
                tag.setLastUpdateInLDT(DateTimeUtil.getDateTime(tag.getTagId(), null, atts[11]));
                return tag;
            }
        } else {
            return null;
        }
    }
}
