/*
 * Builds a string-valued Attribute from a pipe-delimited line of at least eight columns. The flag
 * in column 3 decides whether the value comes from column 4 or column 5. The update time in column
 * 7 is converted by DateTimeUtil together with the record's reference and attribute identifiers.
 */
package com.kt.geo.search.poi.processor.poi.extension;

import com.kt.geo.search.common.elements.Attribute;
import com.kt.geo.search.poi.processor.poi.IParser;
import com.kt.geo.search.poi.processor.utils.DataValidationUtil;
import com.kt.geo.search.poi.processor.utils.DateTimeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * data field 값과 update date/time 값을 파싱
 */
public class ExtensionParser implements IParser<String> {

    @Override
    public Attribute<String> _parseAttribute(String str) {

        // Empty or null input returns null instead of throwing.
        if (StringUtils.isNotEmpty(str)) {
            String[] atts = DataValidationUtil.getValidAttribute(StringUtils.splitPreserveAllTokens(str, "|"));
            // Eight columns, indices 0 to 7, are needed; extra columns are ignored.
            if (atts.length < 8) {
                throw new IllegalArgumentException("cannot parsed data(" + atts.length + "):" + str);
            }
            Attribute<String> attribute = new Attribute<String>();
            attribute.setAttributeId(atts[0]);
            attribute.setRefId(atts[1]);
            attribute.setCode(atts[2]);

            //exCode가 1인 경우 data 필드값, 아닌 경우 memo 필드값을 할당
            if ("1".equals(atts[3])) {
                attribute.setData(atts[4]);
            } else {
                attribute.setData(atts[5]);
            }
            attribute.setEditCode(atts[6]);
            //atts[7] 값으로 업데이트 일시 필드 값 생성
            attribute.setLastUpdateInLDT(DateTimeUtil.getDateTime(attribute.getRefId(), attribute.getAttributeId(), atts[7]));
            return attribute;
        }
        return null;
    }
}
