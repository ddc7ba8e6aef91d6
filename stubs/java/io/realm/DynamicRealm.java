// Stand-in for Realm (io.realm): a small in-memory object store written from this app's calls; the real library's native code cannot load under Robolectric.
package io.realm;

/**
 * The schema-level view of a Realm that a RealmMigration receives.
 */
public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
