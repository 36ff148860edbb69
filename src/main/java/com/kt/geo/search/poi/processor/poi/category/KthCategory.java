/*
 * Holds a separate three-level category: master, middle and sub codes with their names.
 * Constructors fill one, two or all three levels, and Jackson omits the levels left null.
 */
package com.kt.geo.search.poi.processor.poi.category;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Unlike Category, unknown properties are not allowed here, so under Jackson's default settings
 * JSON with any other unexpected key fails to deserialize.
 */
@JsonIgnoreProperties({"refId", "lastUpdateInLDT", "editCode", "allNames"})
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
public class KthCategory implements Serializable {
    // As filled by CategoryParser._parseForKtHCategory, masterCode and middleCode are the first
    // two and first five characters of subCode.
    private String masterCode;
    private String masterName;
    private String middleCode;
    private String middleName;
    private String subCode;
    private String subName;

    public KthCategory() { }

    // Leaves the middle and sub levels null, so JSON output carries only the master code and name.
    public KthCategory(String masterCode, String masterName) {
        this.masterCode = masterCode;
        this.masterName = masterName;
    }

    public KthCategory(String masterCode, String masterName, String middleCode, String middleName) {
        this.masterCode = masterCode;
        this.masterName = masterName;
        this.middleCode = middleCode;
        this.middleName = middleName;
    }

    // Sets all three levels; no check ties the codes together, so callers must keep the prefixes
    // consistent.
    public KthCategory(String masterCode, String masterName, String middleCode, String middleName, String subCode, String subName) {
        this.masterCode = masterCode;
        this.masterName = masterName;
        this.middleCode = middleCode;
        this.middleName = middleName;
        this.subCode = subCode;
        this.subName = subName;
    }
}
