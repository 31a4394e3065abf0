package com.pelviza.dimensions.enterprise.logging;

import com.pelviza.dimensions.enterprise.util.WFDUtils;

/**
 * This Class is meant to be used as a Singleton across multiple logging-related topics.
 *
 */
public final class LogFactory {

    static ILogger appLogger = new WFDLogger();
    static ILogCache logCache = new LogCache();

    private LogFactory()
    {
        // to hide instantiation
    }

    public static ILogger getLogger() {
        return appLogger;
    }

    /**
     * For testing purposes only.
     * @param logger an implementation of ILogger
     */
    public static void setLogger(ILogger logger) {
        if(!WFDUtils.isUnitTest()) {
            throw new IllegalArgumentException("This should only be called from a unit test.");
        }
        appLogger = logger;
    }

    /**
     * Sets an implementation of {@link ILogCache} to be used. For testing purposes only.
     * @param cache
     */
    public static void setLogCache(ILogCache cache) {
        if(!WFDUtils.isUnitTest()) {
            throw new IllegalArgumentException("This should only be called from a unit test.");
        }
        logCache = cache;
    }

    public static ILogCache getLogCache() {
        return logCache;
    }

}
