/*
 * Turns one pipe-delimited line into an Attribute whose data is a map of "number" and
 * "department", the shape that Tel.inject appends to its lists.
 */
package com.kt.geo.search.poi.processor.poi.tel;

import com.kt.geo.search.common.elements.Attribute;
import com.kt.geo.search.poi.processor.poi.IParser;
import com.kt.geo.search.poi.processor.utils.DataValidationUtil;
import com.kt.geo.search.poi.processor.utils.DateTimeUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TelParser implements IParser<Map<String, String>> {
    @Override
    public Attribute<Map<String, String>> _parseAttribute(String line) {
        if (StringUtils.isNotEmpty(line)) {

            // splitPreserveAllTokens keeps empty fields, so positions stay fixed: "a||b" splits
            // into "a", "" and "b".
            String[] atts = DataValidationUtil.getValidAttribute(StringUtils.splitPreserveAllTokens(line,"|"));

            // A null or empty line, or fewer than seven fields after validation, yields null.
            if(atts.length < 7){
                return null;
            }

            Attribute<Map<String, String>> attribute = new Attribute<>();
            attribute.setAttributeId(atts[0]);
            attribute.setRefId(atts[1]);
            // For Tel.inject to accept the attribute, this code must be a Tel.Meta constant name.
            attribute.setCode(atts[2]);

            Map<String, String> map = new HashMap<>();
            map.put("number", atts[3]);
            map.put("department", atts[4]);

            attribute.setData(map);

            attribute.setEditCode(atts[5]);
            attribute.setLastUpdateInLDT(DateTimeUtil.getDateTime(attribute.getRefId(),attribute.getAttributeId(),atts[6]));
            return attribute;
        }
        return null;
    }
}
