/*
 * Parses pipe-delimited lines into Category or KthCategory objects. The master and middle codes
 * are derived as prefixes of the full code column, so the code must be long enough for those
 * substrings.
 */
package com.kt.geo.search.poi.processor.poi.category;

import com.kt.geo.search.poi.processor.utils.DataValidationUtil;

import org.apache.commons.lang3.StringUtils;

public class CategoryParser {
    /**
     * Takes 8 or 9 tokens; a ninth is ignored. Null or empty input returns null.
     */
    public Category _parse(String line) {
        if (StringUtils.isNotEmpty(line)) {
            String[] atts = DataValidationUtil.getValidAttribute(StringUtils.splitPreserveAllTokens(line, "|"));

            if (atts.length != 9 && atts.length != 8) {
                throw new IllegalArgumentException("cannot parsed data("+ atts.length +"):" + line);
            }

            Category category = new Category();
            String code = atts[0];

            // A 5-character code gets a leading zero, so "12345" becomes "012345", giving master
            // "01", middle "0123" and sub "012345". A code shorter than 4 characters throws
            // StringIndexOutOfBoundsException.
            if (code.length() == 5) {
                code = "0" + code;
            }

            category.setMasterCode(code.substring(0,2));
            category.setMasterName(atts[1]);
            category.setMiddleCode(code.substring(0, 4));
            category.setMiddleName(atts[2]);
            category.setSubCode(code);
            category.setSubName(atts[3]);
            category.setSpecialKeyword1(atts[4]);
            category.setSpecialKeyword2(atts[5]);
            category.setSpecialKeyword3(atts[6]);
            category.setSpecialKeyword4(atts[7]);

            return category;
        }

        return null;
    }

    /**
     * Requires exactly 8 tokens and returns null for null or empty input.
     */
    public KthCategory _parseForKtHCategory(String line) {
        // columns 4-7 hold the KT category code and its master, middle and sub names

        if (StringUtils.isNotEmpty(line)) {
            String[] atts = DataValidationUtil.getValidAttribute(StringUtils.splitPreserveAllTokens(line, "|"));

            if (atts.length != 8) {
                throw new IllegalArgumentException("cannot parsed data("+ atts.length +"):" + line);
            }

            KthCategory kthCategory = new KthCategory();
            String code = atts[4];

            // The master code is the first two characters and the middle code the first five;
            // "ABCDEFG" gives "AB", "ABCDE" and "ABCDEFG". A code shorter than five characters
            // throws StringIndexOutOfBoundsException.
            kthCategory.setMasterCode(code.substring(0,2));
            kthCategory.setMasterName(atts[5]);
            kthCategory.setMiddleCode(code.substring(0, 5));
            kthCategory.setMiddleName(atts[6]);
            kthCategory.setSubCode(code);
            kthCategory.setSubName(atts[7]);

            return kthCategory;
        }

        return null;
    }
}
