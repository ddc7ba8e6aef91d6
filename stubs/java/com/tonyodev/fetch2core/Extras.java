// Stand-in for Fetch2 (com.tonyodev.fetch2core): a small working replacement written from this app's calls.
package com.tonyodev.fetch2core;

import java.util.Map;

/**
 * String key/value pairs carried by a request and handed back with its download.
 */
public class Extras {
    protected final Map<String, String> map;

    public Extras(Map<String, String> map) {
        this.map = map;
    }

    public String getString(String key, String defaultValue) {
        String value = map.get(key);
        return value == null ? defaultValue : value;
    }
}
