package com.kt.geo.search.common.elements;

import java.io.Serializable;

/**
 * A value object built from the AMPOI attribute rows (RT, PA, AL, ...) of one POI. MapBuilder
 * creates it with a public no-arg constructor, sets the POI's refId and injects each of the
 * POI's rows. Holders are stored in file-backed maps, so they must be Serializable.
 */
public interface IHolder extends Serializable {

    /**
     * Stores one parsed attribute row into this holder.
     */
    <T> void inject(Attribute<T> attribute);

    void setRefId(String refId);
}
