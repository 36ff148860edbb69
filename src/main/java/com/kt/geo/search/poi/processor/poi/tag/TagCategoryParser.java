/*
 * Parses one text line into a TC. The line is split on the pipe character if it contains one,
 * otherwise on commas, keeping empty tokens. The tokens then pass through
 * DataValidationUtil.getValidAttribute. At least four fields are required, but only the first two
 * are used: the tag id and the category code.
 */
package com.kt.geo.search.poi.processor.poi.tag;

import com.kt.geo.search.poi.processor.utils.DataValidationUtil;

import org.apache.commons.lang3.StringUtils;

public class TagCategoryParser {

    public TagCategoryParser() {
    }

    public TC _parseTag(String line) {
        if (StringUtils.isNotEmpty(line)) {
            String[] atts = null;
            if (StringUtils.contains(line, "|")) {
                atts = DataValidationUtil.getValidAttribute(StringUtils.splitPreserveAllTokens(line, "|"));
            } else {
                atts = DataValidationUtil.getValidAttribute(StringUtils.splitPreserveAllTokens(line, ","));
            }

            // Short rows are rejected with an exception that carries the field count and the raw
            // line, rather than being skipped.
            if (atts.length < 4) {
                throw new IllegalArgumentException("cannot parsed data(" + atts.length + "):" + line);
            } else {
                TC tagCategory = new TC();
                tagCategory.setTagId(atts[0]);
                String code = atts[1];
                // A five-character code gets one leading zero, so 12345 becomes 012345. Other
                // lengths pass through unchanged.
                if (code.length() == 5) {
                    code = "0" + code;
                }

                tagCategory.setCategoryId(code);
                return tagCategory;
            }
        } else {
            // A null or empty line yields null, so callers must check before using the result.
            return null;
        }
    }
}
