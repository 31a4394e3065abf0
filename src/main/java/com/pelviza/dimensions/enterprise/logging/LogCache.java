package com.pelviza.dimensions.enterprise.logging;

import android.util.LruCache;

import com.pelviza.dimensions.enterprise.data.DBMgr;

/**
 * Defines a cache for log trace transient values (crud of expiration, flag to trace on/off) based on the lifecycle of the app
 */
public class LogCache  implements ILogCache {

    private final static int CACHE_SIZE = 10;
    private static final LruCache<String, String> cache = new LruCache<String, String>(CACHE_SIZE);

    @Override
    public void put(String key, String value) {
        synchronized (cache) {
            getDBMgr().setDeviceProperty(key, value);
            cache.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        synchronized (cache) {
            getDBMgr().deleteDeviceProperty(key);
            cache.remove(key);
        }
    }

    @Override
    public String get(String key) {
        synchronized (cache) {
            if (cache.get(key) == null) cache.put(key, getDBMgr().getDeviceProperty(key));
            return cache.get(key);
        }
    }

    protected DBMgr getDBMgr() {
        return DBMgr.getInstance();
    }
}
