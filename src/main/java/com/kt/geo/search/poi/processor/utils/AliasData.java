/*
 * A mutable pair of an index name and an alias, set through the constructor or the setters, with
 * no other logic.
 */
package com.kt.geo.search.poi.processor.utils;

public class AliasData {
    String index;
    String alias;

    public AliasData(String index, String alias){
        this.index = index;
        this.alias = alias;
    }

    public void setIndex(String index){
        this.index = index;
    }

    public void setAlias(String alias){
        this.alias = alias;
    }

    public String getIndex(){
        return this.index;
    }

    public String getAlias(){
        return this.alias;
    }
}
