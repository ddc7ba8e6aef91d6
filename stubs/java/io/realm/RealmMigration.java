// Stand-in for Realm (io.realm): a small in-memory object store written from this app's calls; the real library's native code cannot load under Robolectric.
package io.realm;

/**
 * Upgrades a stored schema from oldVersion to newVersion. The in-memory store always starts empty,
 * like a new file, so Realm never calls it: only a file written by an older schema version would.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
