/*
 * Abstract base with two no-op hooks that take a target string and keyed rule lists, for
 * subclasses to override.
 */
package com.kt.geo.search.poi.processor.poi;

import com.kt.geo.search.common.util.Rule;

import java.util.List;
import java.util.Map;

public abstract class StringAnalyzer {

    public void analyzer(String target, Map<String, List<Rule>> regex) { }
    public void extensionAnalyzer(String target, Map<String, List<Rule>> regex) { }
}
