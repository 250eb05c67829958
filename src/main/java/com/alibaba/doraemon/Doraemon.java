package com.alibaba.doraemon;

import android.content.Context;

import com.alibaba.doraemon.impl.cache.FileCache;
import com.alibaba.doraemon.impl.statistics.LogStatistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of the library's services ("artifacts"), looked up by name.
 */
public class Doraemon {

    private static final Map<String, Object> sArtifacts = new ConcurrentHashMap<String, Object>();

    /**
     * Creates and registers the built-in artifacts: "IMAGECACHE", a file cache under the
     * context's cache folder, and "STATISTICS", statistics that write each record to the log.
     */
    public static void init(Context context) {
        registerArtifact("IMAGECACHE", new FileCache(context.getCacheDir()));
        registerArtifact("STATISTICS", new LogStatistics());
    }

    /** Registers artifact under name; a null artifact removes the name. */
    public static void registerArtifact(String name, Object artifact) {
        if (artifact == null) {
            sArtifacts.remove(name);
        } else {
            sArtifacts.put(name, artifact);
        }
    }

    /** The artifact registered under name, or null (always null before init). */
    public static Object getArtifact(String name) {
        return sArtifacts.get(name);
    }
}
