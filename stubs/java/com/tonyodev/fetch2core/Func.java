// Stand-in for Fetch2 (com.tonyodev.fetch2core): a small working replacement written from this app's calls.
package com.tonyodev.fetch2core;

/**
 * One-shot result callback. Fetch calls it on the main thread.
 */
public interface Func<R> {
    void call(R result);
}
