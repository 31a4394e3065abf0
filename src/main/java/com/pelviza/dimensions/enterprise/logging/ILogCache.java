package com.pelviza.dimensions.enterprise.logging;

/** interface to crud the transient log properties, as part of logging certain artifacts (log trace flag, expiration)
   such that they are retained while the app is running, post which it's obliterated
 */
public interface ILogCache {

    void put(String key, String value);

    void remove(String key);

    String get(String key);

}
