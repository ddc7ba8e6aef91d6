// Stand-in for Realm (io.realm): a small in-memory object store written from this app's calls; the real library's native code cannot load under Robolectric.
package io.realm;

/**
 * Sort order for RealmQuery.sort and RealmList.sort.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
