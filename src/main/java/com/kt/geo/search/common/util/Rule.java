package com.kt.geo.search.common.util;

import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * One integrity rule of a row of check_rule.txt / except_rule.txt (tab-separated:
 * File_code, attribute, 기준정보, type, grade, 정규표현식, 보유건수 임계치, default, except_check,
 * comment). See {@link RuleUtil} for how the fields are applied.
 */
@Getter
public class Rule {
    /** The AMPOI file code, e.g. "PM". */
    private final String fileCode;
    /** The 0-based column index of the checked field, as a number, e.g. "1". */
    private final String attribute;
    /** 기준정보: the reference the rule is based on. */
    private final String standard;
    /** The kind of check; part of the result key. */
    private final String type;
    private final int grade;
    /** The regular expression a present value must match as a whole. */
    private final String regex;
    /** 보유건수 임계치: the count threshold. */
    private final String threshold;
    /** True when the field must be present (a blank value violates the rule). */
    private final boolean isDefault;
    /** True when the except rules of the same attribute may exempt a value from this rule. */
    private final boolean exceptCheck;
    private final String comment;
    @Getter(AccessLevel.NONE)
    private final Pattern pattern;

    /**
     * @throws java.util.regex.PatternSyntaxException when regex is not a valid expression
     */
    public Rule(String fileCode, String attribute, String standard, String type, int grade, String regex,
                String threshold, boolean isDefault, boolean exceptCheck, String comment) {
        this.fileCode = fileCode;
        this.attribute = attribute;
        this.standard = standard;
        this.type = type;
        this.grade = grade;
        this.regex = regex;
        this.threshold = threshold;
        this.isDefault = isDefault;
        this.exceptCheck = exceptCheck;
        this.comment = comment;
        this.pattern = Pattern.compile(regex);
    }

    /** True when the whole value matches the rule's regex. */
    public boolean matches(String value) {
        return pattern.matcher(value).matches();
    }
}
