package com.kt.geo.search.common.util;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Opens classpath resources as UTF-8 text.
 */
public class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * Opens the classpath resource dir + fileName (e.g. "dic/" + "rank-optimizer.csv") as a UTF-8
     * reader; the caller closes it.
     *
     * @throws FileNotFoundException when there is no such resource
     */
    public static Reader getResource(String dir, String fileName) throws FileNotFoundException {
        String name = dir + fileName;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ResourceUtil.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException("classpath resource not found: " + name);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }
}
