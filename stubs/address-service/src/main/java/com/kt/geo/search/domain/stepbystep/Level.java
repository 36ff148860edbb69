/*
 * Stand-in for the external address service: it reads plain data files instead of the address
 * database, which cannot be had.
 */
package com.kt.geo.search.domain.stepbystep;

/**
 * Administrative levels, from province (SIDO) down to town/dong. A boundary record's level is
 * the constant's name.
 */
public enum Level {
    SIDO,
    SIGUNGU,
    EUPMYEONDONG
}
