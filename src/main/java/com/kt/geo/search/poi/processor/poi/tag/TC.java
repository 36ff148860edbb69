/*
 * Pairs a tag id with a category id. TagCategoryParser builds one per input line. It has no equals
 * or hashCode, so two instances compare by identity.
 */
package com.kt.geo.search.poi.processor.poi.tag;

public class TC {
    private String tagId;
    private String categoryId;

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getTagId() {
        return this.tagId;
    }

    public String getCategoryId() {
        return this.categoryId;
    }

    public String toString() {
        return "TC(tagId=" + this.getTagId() + ", categoryId=" + this.getCategoryId() + ")";
    }
}
