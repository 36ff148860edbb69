/*
 * Plain holder for one BigDecimal and two doubles, each written and read through its own setter
 * and getter with no checks; until set, the doubles read 0 and the BigDecimal null.
 */
package com.kt.geo.search.poi.processor.utils;

import java.math.BigDecimal;

public class SuggestCons {
    private BigDecimal suggestC;
    private double suggestMax;
    private double suggestX;

    public void setSuggestC(BigDecimal suggestC) {
        this.suggestC = suggestC;
    }

    public void setSuggestMax(double suggestMax) {
        this.suggestMax = suggestMax;
    }

    public void setSuggestX(double suggestX) {
        this.suggestX = suggestX;
    }

    public BigDecimal getSuggestC() {
        return suggestC;
    }

    public double getSuggestMax() {
        return suggestMax;
    }

    public double getSuggestX() {
        return suggestX;
    }
}
