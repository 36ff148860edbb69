package com.kt.geo.search.common.security;

/**
 * A POI category code at one level of the category tree (e.g. middle code "0305", 4 characters,
 * or sub code "060401", 6 characters), used to describe a {@link DataGroup}.
 */
public class Category {

    /** The level of the category tree a code belongs to. */
    public enum Level {
        Master,
        Middle,
        Sub
    }

    private final String code;
    private final Level level;

    public Category(String code, Level level) {
        this.code = code;
        this.level = level;
    }

    public String getCode() {
        return code;
    }

    public Level getLevel() {
        return level;
    }
}
