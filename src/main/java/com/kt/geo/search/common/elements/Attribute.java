package com.kt.geo.search.common.elements;

import java.io.Serializable;
import java.time.ZonedDateTime;

/**
 * One parsed row of an AMPOI attribute file (RT, PA, AL): the row id, the POI it belongs to
 * (refId), the attribute code, its data, the edit code and the last update time (null when the
 * date column could not be parsed). Serializable because lists of attributes are kept in
 * file-backed maps.
 */
public class Attribute<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String attributeId;
    private String refId;
    private String code;
    private T data;
    private String editCode;
    private ZonedDateTime lastUpdateInLDT;

    public Attribute() {
    }

    public String getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(String attributeId) {
        this.attributeId = attributeId;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getEditCode() {
        return editCode;
    }

    public void setEditCode(String editCode) {
        this.editCode = editCode;
    }

    public ZonedDateTime getLastUpdateInLDT() {
        return lastUpdateInLDT;
    }

    public void setLastUpdateInLDT(ZonedDateTime lastUpdateInLDT) {
        this.lastUpdateInLDT = lastUpdateInLDT;
    }
}
