package com.kt.geo.search.common.analyze;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Term dictionary lookups. Holds the franchise (chain brand) names of the classpath resource
 * dic/franchise.txt, loaded once: one name per line, '#' starts a comment line, blank lines are
 * skipped. Names are compared trimmed, lower-cased and without whitespace.
 */
public class TermProcessor {

    private static final Logger log = LogManager.getLogger(TermProcessor.class);

    private static final String FRANCHISE_RESOURCE = "dic/franchise.txt";

    private static final TermProcessor INSTANCE = new TermProcessor();

    private final Set<String> franchises;

    private TermProcessor() {
        this.franchises = loadFranchises();
    }

    public static TermProcessor getInstance() {
        return INSTANCE;
    }

    /**
     * True when the keyword is a franchise brand name, e.g. "스타벅스" or "gs 25" for "GS25".
     * Null or blank gives false.
     */
    public boolean isFranchise(String keyword) {
        String key = normalize(keyword);
        return !key.isEmpty() && franchises.contains(key);
    }

    private static String normalize(String term) {
        return StringUtils.deleteWhitespace(StringUtils.trimToEmpty(term)).toLowerCase();
    }

    // A missing or unreadable resource leaves the dictionary empty; it never throws.
    private static Set<String> loadFranchises() {
        Set<String> names = new HashSet<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = TermProcessor.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(FRANCHISE_RESOURCE);
        if (in == null) {
            log.warn("franchise dictionary {} not found; no keyword counts as a franchise", FRANCHISE_RESOURCE);
            return Collections.emptySet();
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                String name = normalize(line);
                if (!name.isEmpty() && !name.startsWith("#")) {
                    names.add(name);
                }
            }
        } catch (IOException e) {
            log.warn("cannot read franchise dictionary {}: {}", FRANCHISE_RESOURCE, e.getMessage());
        }
        log.info("{} franchise names loaded from {}", names.size(), FRANCHISE_RESOURCE);
        return names;
    }
}
