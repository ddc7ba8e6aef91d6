// Stand-in for Fetch2 (com.tonyodev.fetch2): a small working replacement written from this app's calls.
package com.tonyodev.fetch2;

/**
 * The network a download may run on. A download whose network is missing waits in the queue.
 */
public enum NetworkType {
    ALL,
    WIFI_ONLY
}
