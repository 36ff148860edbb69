/*
 * Holds a three-level category (master, middle, sub codes and names) plus four keywords,
 * serialized by Jackson with null fields omitted. refId, lastUpdateInLDT, editCode and allNames
 * are ignored for JSON.
 */
package com.kt.geo.search.poi.processor.poi.category;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(value = {
        "refId", "lastUpdateInLDT", "editCode", "allNames"
    },
    ignoreUnknown = true
)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
public class Category implements Serializable {

    private String masterCode;
    private String masterName;
    private String middleCode;
    private String middleName;
    private String subCode;
    private String subName;
    private String specialKeyword1;
    private String specialKeyword2;
    private String specialKeyword3;
    private String specialKeyword4;
    private String allNames;

    public Category() { }

    public Category(String masterCode, String masterName) {
        this.masterCode = masterCode;
        this.masterName = masterName;
    }

    public Category(String masterCode, String masterName, String middleCode, String middleName) {
        this.masterCode = masterCode;
        this.masterName = masterName;
        this.middleCode = middleCode;
        this.middleName = middleName;
    }

    // Computed from subName on each call; null or empty gives "". One trailing comma is cut, then
    // doubled commas collapse once: "cafe,bakery," becomes "cafe,bakery", "a,,b" becomes "a,b",
    // and "a,," becomes "a,".
    public String getAllNames() {
        StringBuffer returnData = new StringBuffer();

        if (!StringUtils.isEmpty(subName)) {
            returnData.append(subName);
        }

        if (returnData.length() > 0 && (returnData.length() - 1) == returnData.lastIndexOf(",")) {
            returnData.deleteCharAt(returnData.length() - 1);
        }

        return returnData.toString().replace(",,",",");
    }
}
