// Stand-in for Fetch2 (com.tonyodev.fetch2): a small working replacement written from this app's calls.
package com.tonyodev.fetch2;

/**
 * A queued download with a higher priority starts before one with a lower priority.
 */
public enum Priority {
    NORMAL,
    HIGH
}
