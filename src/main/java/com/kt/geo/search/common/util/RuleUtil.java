package com.kt.geo.search.common.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks pipe-delimited AMPOI data rows against integrity rules and counts the violations.
 *
 * <p>A rule's {@code attribute} is the 0-based column index of the field it checks, written as a
 * number ("1" is the second column); a rule whose attribute is not a number is not applied. A
 * missing column counts as blank. A blank field violates a rule only when the rule says the field
 * must be present ({@code isDefault}); any other field violates a rule when it does not match the
 * rule's regex as a whole. When the rule has {@code exceptCheck}, a violation is dropped if an
 * except rule of the same attribute matches the value as a whole.
 *
 * <p>{@link #results} maps fileCode + "_" + attribute + "_" + type to the number of violations; a
 * rule applied without a violation still gets its key, with 0. It is thread-safe and accumulates
 * over all calls.
 */
public class RuleUtil {
    private static final Logger log = LogManager.getLogger(RuleUtil.class);

    public static Map<String, Integer> results = new ConcurrentHashMap<>();

    private RuleUtil() {
    }

    /**
     * Checks one data row.
     *
     * @param line        the raw row, fields separated by '|'
     * @param rules       attribute to rules for this file code; null means nothing to check
     * @param exceptRules attribute to except rules for this file code; may be null
     * @param fileCode    the file code, e.g. "PM"
     * @param lineNumber  the physical line number, for the log
     */
    public static void stringAnalyzer(String line, Map<String, List<Rule>> rules, Map<String, List<Rule>> exceptRules,
                                      String fileCode, int lineNumber) {
        if (line == null || rules == null) {
            return;
        }
        String[] fields = StringUtils.splitPreserveAllTokens(line, '|');
        for (Map.Entry<String, List<Rule>> entry : rules.entrySet()) {
            int column = NumberUtils.toInt(StringUtils.trim(entry.getKey()), -1);
            if (column < 0) {
                continue;
            }
            String value = column < fields.length ? fields[column] : "";
            for (Rule rule : entry.getValue()) {
                String key = fileCode + "_" + rule.getAttribute() + "_" + rule.getType();
                boolean violated = StringUtils.isBlank(value) ? rule.isDefault() : !rule.matches(value);
                if (violated && rule.isExceptCheck() && isExcepted(exceptRules, entry.getKey(), value)) {
                    violated = false;
                }
                if (violated) {
                    results.merge(key, 1, Integer::sum);
                    log.debug("AMPOI_{} line {}: column {} value '{}' violates {} rule '{}'",
                            fileCode, lineNumber, column, value, rule.getType(), rule.getRegex());
                } else {
                    results.putIfAbsent(key, 0);
                }
            }
        }
    }

    private static boolean isExcepted(Map<String, List<Rule>> exceptRules, String attribute, String value) {
        List<Rule> excepts = exceptRules == null ? null : exceptRules.get(attribute);
        if (excepts != null) {
            for (Rule except : excepts) {
                if (except.matches(value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
