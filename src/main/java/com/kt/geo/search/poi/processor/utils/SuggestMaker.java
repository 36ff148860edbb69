/*
 * One method taking a POI, a String-keyed SPOI map and a JSON string.
 */
package com.kt.geo.search.poi.processor.utils;

import com.kt.geo.search.poi.processor.poi.POI;
import com.kt.geo.search.poi.processor.poi.suggest.SPOI;

import java.util.Map;

public interface SuggestMaker {
    void doProcess(POI p, Map<String, SPOI> spois, String jsonString);
}
