package com.kt.geo.search.poi.processor.poi.suggest;

import java.util.Set;

/**
 * The service labels (e.g. "m", "opinet", "parkingcloud", "all") a POI is shown to (include)
 * and hidden from (exclude). Built by DupMapBuilder.getPermission; its sets go into Suggest.
 */
public class Permission {

    private Set<String> include;
    private Set<String> exclude;

    public Permission() {
    }

    public Set<String> getInclude() {
        return include;
    }

    public void setInclude(Set<String> include) {
        this.include = include;
    }

    public Set<String> getExclude() {
        return exclude;
    }

    public void setExclude(Set<String> exclude) {
        this.exclude = exclude;
    }
}
