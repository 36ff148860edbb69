/*
 * Holds one set of integer counters plus a date string, read and written only through its getters
 * and setters. The counters come in groups that share a prefix: default, tel, children, parents
 * and multi each have All, Add, NotUpdate, Update and Delete counts, while centralCoord and
 * entCoord each split a count into 10m, 50m, 100m, 500m, 1km and Over1km bands. Single counters
 * cover multiEnt50m, addressBasedAccuracy and four notMapped values. No method computes or checks
 * anything, so every value is exactly what a caller last set, and toString reads them all back
 * through the getters in declaration order.
 */
package com.kt.geo.search.poi.processor.utils;

/**
 * A plain mutable holder built with the implicit no-argument constructor, so a new instance has
 * date null and every counter 0; nothing in the class synchronizes access to its fields.
 */
public class ChangeCheckerResults {

    /**
     * Kept as free text with no format check; setDate stores any string, including null or empty,
     * and toString prints null as the word null.
     */
    private String date;

    /**
     * Five counters for the default group; the class does not tie All to the sum of Add,
     * NotUpdate, Update and Delete, so any agreement between them depends only on the values
     * passed to the setters. Like every counter here it is a Java int, so it tops out at
     * 2,147,483,647 and accepts negative values without complaint.
     */
    private int defaultCntAll;
    private int defaultCntAdd;
    private int defaultCntNotUpdate;
    private int defaultCntUpdate;
    private int defaultCntDelete;

    /**
     * Same five-way split as the default group, kept separately for tel and set independently of
     * it.
     */
    private int telCntAll;
    private int telCntAdd;
    private int telCntNotUpdate;
    private int telCntUpdate;
    private int telCntDelete;

    /**
     * Same five-way split again, for children; none of these values is derived from another group.
     */
    private int childrenCntAll;
    private int childrenCntAdd;
    private int childrenCntNotUpdate;
    private int childrenCntUpdate;
    private int childrenCntDelete;

    /**
     * Same five-way split for parents, independent of the children counters.
     */
    private int parentsCntAll;
    private int parentsCntAdd;
    private int parentsCntNotUpdate;
    private int parentsCntUpdate;
    private int parentsCntDelete;

    /**
     * Six distance bands for centralCoord, from 10m up to Over1km; the class stores only the
     * counts and holds no band limits, so which value lands in which band is decided entirely by
     * the caller.
     */
    private int centralCoord10m;
    private int centralCoord50m;
    private int centralCoord100m;
    private int centralCoord500m;
    private int centralCoord1km;
    private int centralCoordOver1km;

    /**
     * The same six bands for entCoord, stored separately from the centralCoord bands, so the two
     * sets can hold different totals.
     */
    private int entCoord10m;
    private int entCoord50m;
    private int entCoord100m;
    private int entCoord500m;
    private int entCoord1km;
    private int entCoordOver1km;

    /**
     * A single counter named for a 50m band, separate from both the entCoord bands and the multi
     * group below.
     */
    private int multiEnt50m;

    /**
     * Five-way split for multi, following the same All, Add, NotUpdate, Update, Delete pattern as
     * the other groups.
     */
    private int multiCntAll;
    private int multiCntAdd;
    private int multiCntNotUpdate;
    private int multiCntUpdate;
    private int multiCntDelete;

    /**
     * A single int with no range check, so any value the caller passes, including negative ones,
     * is stored.
     */
    private int addressBasedAccuracy;

    /**
     * Four independent counters for the notMapped values; setting one leaves the other three
     * unchanged.
     */
    private int notMappedCategory;
    private int notMappedGisTag;
    private int notMappedOcspTag;
    private int notMappedGiopTag;

    /* setter */

    public void setDate(String date)        { this.date = date; }

    /**
     * Setters only assign: they neither validate nor return this, so calls cannot be chained and
     * may be made in any order.
     */
    public void setDefaultCntAll(int defaultCntAll)                 { this.defaultCntAll = defaultCntAll; }
    public void setDefaultCntAdd(int defaultCntAdd)                 { this.defaultCntAdd = defaultCntAdd; }
    public void setDefaultCntNotUpdate(int defaultCntNotUpdate)     { this.defaultCntNotUpdate = defaultCntNotUpdate; }
    public void setDefaultCntUpdate(int defaultCntUpdate)           { this.defaultCntUpdate = defaultCntUpdate; }
    public void setDefaultCntDelete(int defaultCntDelete)           { this.defaultCntDelete = defaultCntDelete; }

    public void setTelCntAll(int telCntAll)                 { this.telCntAll = telCntAll; }
    public void setTelCntAdd(int telCntAdd)                 { this.telCntAdd = telCntAdd; }
    public void setTelCntNotUpdate(int telCntNotUpdate)     { this.telCntNotUpdate = telCntNotUpdate; }
    public void setTelCntUpdate(int telCntUpdate)           { this.telCntUpdate = telCntUpdate; }
    public void setTelCntDelete(int telCntDelete)           { this.telCntDelete = telCntDelete; }

    public void setChildrenCntAll(int childrenCntAll)                   { this.childrenCntAll = childrenCntAll; }
    public void setChildrenCntAdd(int childrenCntAdd)                   { this.childrenCntAdd = childrenCntAdd; }
    public void setChildrenCntNotUpdate(int childrenCntNotUpdate)       { this.childrenCntNotUpdate = childrenCntNotUpdate; }
    public void setChildrenCntUpdate(int childrenCntUpdate)             { this.childrenCntUpdate = childrenCntUpdate; }
    public void setChildrenCntDelete(int childrenCntDelete)             { this.childrenCntDelete = childrenCntDelete; }

    public void setParentsCntAll(int parentsCntAll)                 { this.parentsCntAll = parentsCntAll; }
    public void setParentsCntAdd(int parentsCntAdd)                 { this.parentsCntAdd = parentsCntAdd; }
    public void setParentsCntNotUpdate(int parentsCntNotUpdate)     { this.parentsCntNotUpdate = parentsCntNotUpdate; }
    public void setParentsCntUpdate(int parentsCntUpdate)           { this.parentsCntUpdate = parentsCntUpdate; }
    public void setParentsCntDelete(int parentsCntDelete)           { this.parentsCntDelete = parentsCntDelete; }

    /**
     * Each band has its own setter; setting one band does not adjust any other band or any group
     * total.
     */
    public void setCentralCoord10m(int centralCoord10m)             { this.centralCoord10m = centralCoord10m; }
    public void setCentralCoord50m(int centralCoord50m)             { this.centralCoord50m = centralCoord50m; }
    public void setCentralCoord100m(int centralCoord100m)           { this.centralCoord100m = centralCoord100m; }
    public void setCentralCoord500m(int centralCoord500m)           { this.centralCoord500m = centralCoord500m; }
    public void setCentralCoord1km(int centralCoord1km)             { this.centralCoord1km = centralCoord1km; }
    public void setCentralCoordOver1km(int centralCoordOver1km)     { this.centralCoordOver1km = centralCoordOver1km; }

    public void setEntCoord10m(int entCoord10m)             { this.entCoord10m = entCoord10m; }
    public void setEntCoord50m(int entCoord50m)             { this.entCoord50m = entCoord50m; }
    public void setEntCoord100m(int entCoord100m)           { this.entCoord100m = entCoord100m; }
    public void setEntCoord500m(int entCoord500m)           { this.entCoord500m = entCoord500m; }
    public void setEntCoord1km(int entCoord1km)             { this.entCoord1km = entCoord1km; }
    public void setEntCoordOver1km(int entCoordOver1km)     { this.entCoordOver1km = entCoordOver1km; }

    public void setMultiEnt50m(int multiEnt50m)             { this.multiEnt50m = multiEnt50m; }

    public void setMultiCntAll(int multiCntAll)                 { this.multiCntAll = multiCntAll; }
    public void setMultiCntAdd(int multiCntAdd)                 { this.multiCntAdd = multiCntAdd; }
    public void setMultiCntNotUpdate(int multiCntNotUpdate)     { this.multiCntNotUpdate = multiCntNotUpdate; }
    public void setMultiCntUpdate(int multiCntUpdate)           { this.multiCntUpdate = multiCntUpdate; }
    public void setMultiCntDelete(int multiCntDelete)           { this.multiCntDelete = multiCntDelete; }

    public void setAddressBasedAccuracy(int addressBasedAccuracy)   { this.addressBasedAccuracy = addressBasedAccuracy; }

    public void setNotMappedCategory(int notMappedCategory) { this.notMappedCategory = notMappedCategory; }
    public void setNotMappedGisTag(int notMappedGisTag)     { this.notMappedGisTag = notMappedGisTag; }
    public void setNotMappedOcspTag(int notMappedOcspTag)   { this.notMappedOcspTag = notMappedOcspTag; }
    public void setNotMappedGiopTag(int notMappedGiopTag)   { this.notMappedGiopTag = notMappedGiopTag; }

    /* getter */

    public String getDate() { return date; }

    /**
     * Getters return the stored value directly, so a counter that was never set reads as 0.
     */
    public int getDefaultCntAll() { return defaultCntAll; }
    public int getDefaultCntAdd() { return defaultCntAdd; }
    public int getDefaultCntNotUpdate() { return defaultCntNotUpdate; }
    public int getDefaultCntUpdate() { return defaultCntUpdate; }
    public int getDefaultCntDelete() { return defaultCntDelete; }

    public int getTelCntAll() { return telCntAll; }
    public int getTelCntAdd() { return telCntAdd; }
    public int getTelCntNotUpdate() { return telCntNotUpdate; }
    public int getTelCntUpdate() { return telCntUpdate; }
    public int getTelCntDelete() { return telCntDelete; }

    public int getChildrenCntAll() { return childrenCntAll; }
    public int getChildrenCntAdd() { return childrenCntAdd; }
    public int getChildrenCntNotUpdate() { return childrenCntNotUpdate; }
    public int getChildrenCntUpdate() { return childrenCntUpdate; }
    public int getChildrenCntDelete() { return childrenCntDelete; }

    public int getParentsCntAll() { return parentsCntAll; }
    public int getParentsCntAdd() { return parentsCntAdd; }
    public int getParentsCntNotUpdate() { return parentsCntNotUpdate; }
    public int getParentsCntUpdate() { return parentsCntUpdate; }
    public int getParentsCntDelete() { return parentsCntDelete; }

    /**
     * Band getters follow the same pattern, one per band, with no derived totals across bands.
     */
    public int getCentralCoord10m() { return centralCoord10m; }
    public int getCentralCoord50m() { return centralCoord50m; }
    public int getCentralCoord100m() { return centralCoord100m; }
    public int getCentralCoord500m() { return centralCoord500m; }
    public int getCentralCoord1km() { return centralCoord1km; }
    public int getCentralCoordOver1km() { return centralCoordOver1km; }

    public int getEntCoord10m() { return entCoord10m; }
    public int getEntCoord50m() { return entCoord50m; }
    public int getEntCoord100m() { return entCoord100m; }
    public int getEntCoord500m() { return entCoord500m; }
    public int getEntCoord1km() { return entCoord1km; }
    public int getEntCoordOver1km() { return entCoordOver1km; }

    public int getMultiEnt50m() { return multiEnt50m; }

    public int getMultiCntAll() { return multiCntAll; }
    public int getMultiCntAdd() { return multiCntAdd; }
    public int getMultiCntNotUpdate() { return multiCntNotUpdate; }
    public int getMultiCntUpdate() { return multiCntUpdate; }
    public int getMultiCntDelete() { return multiCntDelete; }

    public int getAddressBasedAccuracy() { return addressBasedAccuracy; }

    public int getNotMappedCategory() { return notMappedCategory; }
    public int getNotMappedGisTag() { return notMappedGisTag; }
    public int getNotMappedOcspTag() { return notMappedOcspTag; }
    public int getNotMappedGiopTag() { return notMappedGiopTag; }

    @Override
    public String toString() {
        // Builds one line of the form ChangeCheckerResults(name=value, ...) with date first and
        // the counters in declaration order. For example, with only date 20170523 and telCntAll 5
        // set, the output begins ChangeCheckerResults(date=20170523, defaultCntAll=0,
        // defaultCntAdd=0, and later shows telCntAll=5, every other counter printing as 0.
        return "ChangeCheckerResults(date=" + this.getDate() + ", defaultCntAll=" + this.getDefaultCntAll() +
                ", defaultCntAdd=" + this.getDefaultCntAdd() + ", defaultCntNotUpdate=" + this.getDefaultCntNotUpdate() + ", defaultCntUpdate=" + this.getDefaultCntUpdate() +
                ", defaultCntDelete=" + this.getDefaultCntDelete() + ", telCntAll=" + this.getTelCntAll() + ", telCntAdd=" + this.getTelCntAdd() +
                ", telCntNotUpdate=" + this.getTelCntNotUpdate() + ", telCntUpdate=" + this.getTelCntUpdate() + ", telCntDelete=" + this.getTelCntDelete() +
                ", childrenCntAll=" + this.getChildrenCntAll() + ", childrenCntAdd=" + this.getChildrenCntAdd() + ", childrenCntNotUpdate=" + this.getChildrenCntNotUpdate() +
                ", childrenCntUpdate=" + this.getChildrenCntUpdate() + ", childrenCntDelete=" + this.getChildrenCntDelete() + ", parentsCntAll=" + this.getParentsCntAll() +
                ", parentsCntAdd=" + this.getParentsCntAdd() + ", parentsCntNotUpdate=" + this.getParentsCntNotUpdate() + ", parentsCntUpdate=" + this.getParentsCntUpdate() +
                ", parentsCntDelete=" + this.getParentsCntDelete() + ", centralCoord10m=" + this.getCentralCoord10m() + ", centralCoord50m=" + this.getCentralCoord50m() +
                ", centralCoord100m=" + this.getCentralCoord100m() + ", centralCoord500m=" + this.getCentralCoord500m() + ", centralCoord1km=" + this.getCentralCoord1km() +
                ", centralCoordOver1km=" + this.getCentralCoordOver1km() + ", entCoord10m=" + this.getEntCoord10m() + ", entCoord50m=" + this.getEntCoord50m() +
                ", entCoord100m=" + this.getEntCoord100m() + ", entCoord500m=" + this.getEntCoord500m() + ", entCoord1km=" + this.getEntCoord1km() +
                ", entCoordOver1km=" + this.getEntCoordOver1km() + ", multiEnt50m=" + this.getMultiEnt50m() + ", multiCntAll=" + this.getMultiCntAll() +
                ", multiCntAdd=" + this.getMultiCntAdd() + ", multiCntNotUpdate=" + this.getMultiCntNotUpdate() + ", multiCntUpdate=" + this.getMultiCntUpdate() +
                ", multiCntDelete=" + this.getMultiCntDelete() + ", addressBasedAccuracy=" + this.getAddressBasedAccuracy() + ", notMappedCategory=" + this.getNotMappedCategory() +
                ", notMappedGisTag=" + this.getNotMappedGisTag() + ", notMappedOcspTag=" + this.getNotMappedOcspTag() + ", notMappedGiopTag=" + this.getNotMappedGiopTag() + ")";
    }
}
