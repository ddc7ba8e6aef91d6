// Stand-in for Fetch2 (com.tonyodev.fetch2core): a small working replacement written from this app's calls.
package com.tonyodev.fetch2core;

import java.util.HashMap;

public class MutableExtras extends Extras {

    public MutableExtras() {
        super(new HashMap<>());
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }
}
