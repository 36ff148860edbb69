/*
 * Turns one pipe-delimited record into a Relationship. Empty tokens are kept so column positions
 * stay fixed, and the tokens pass through DataValidationUtil.getValidAttribute before any field is
 * read.
 */
package com.kt.geo.search.poi.processor.poi.relationship;

import com.kt.geo.search.poi.processor.utils.DataValidationUtil;

import org.apache.commons.lang3.StringUtils;

public class RelationParser {
    public Relationship _parseRelationship(String in) {

        Relationship out = null;

        if (StringUtils.isNotEmpty(in)) {
            String[] atts = DataValidationUtil
                    .getValidAttribute(StringUtils.splitPreserveAllTokens(in, "|"));

            // Seven columns are required even though only indexes 1 to 4 are read; null or empty
            // input skips all of this and returns null.
            if (atts.length < 7) {
                throw new IllegalArgumentException(
                        "cannot parsed data(" + atts.length + "):" + in);
            }

            out = new Relationship();
            out.setFromId(atts[1]);
            out.setToId(atts[2]);
            out.setType(atts[3]);
            out.setTypeShow(atts[4]);
        }

        return out;
    }
}
