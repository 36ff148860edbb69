/*
 * Turns one pipe-delimited alias line into an Attribute. The tokens pass through
 * DataValidationUtil, and the first six become attribute id, ref id, code, data, edit code and a
 * timestamp parsed by DateTimeUtil.
 */
package com.kt.geo.search.poi.processor.poi.alias;

import com.kt.geo.search.common.elements.Attribute;
import com.kt.geo.search.poi.processor.poi.IParser;
import com.kt.geo.search.poi.processor.utils.DataValidationUtil;
import com.kt.geo.search.poi.processor.utils.DateTimeUtil;

import org.apache.commons.lang3.StringUtils;

public class AliasParser implements IParser<String> {

    @Override
    public Attribute<String> _parseAttribute(String line) {

        // Null or empty input returns null instead of throwing.
        if (StringUtils.isNotEmpty(line)) {
            // Empty fields are kept, so "a||b" gives three tokens and the column positions stay
            // fixed.
            String[] atts = DataValidationUtil.getValidAttribute(StringUtils.splitPreserveAllTokens(line, "|"));

            // Fewer than six tokens throws; tokens past the sixth are ignored.
            if (atts.length < 6) {
                throw new IllegalArgumentException("cannot parsed data("+ atts.length +"):" + line);
            }

            Attribute<String> attribute = new Attribute<>();

            attribute.setAttributeId(atts[0]);
            attribute.setRefId(atts[1]);
            attribute.setCode(atts[2]);
            attribute.setData(atts[3]);
            attribute.setEditCode(atts[4]);
            attribute.setLastUpdateInLDT(DateTimeUtil.getDateTime(attribute.getRefId(), attribute.getAttributeId(), atts[5]));
            return attribute;
        }

        return null;
    }
}
