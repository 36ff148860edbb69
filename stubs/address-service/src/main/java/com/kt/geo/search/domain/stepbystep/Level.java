/*
 * Stand-in for the external address service: it reads plain data files instead of the address
 * database, which cannot be had.
 */
package com.kt.geo.search.domain.stepbystep;

/**
 * Administrative levels: the province (SIDO). A boundary record's level is the constant's name.
 */
public enum Level {
    SIDO
}
