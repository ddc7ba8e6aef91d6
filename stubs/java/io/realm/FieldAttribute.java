// Stand-in for Realm (io.realm): a small in-memory object store written from this app's calls; the real library's native code cannot load under Robolectric.
package io.realm;

/**
 * Attributes a migration gives a field through RealmObjectSchema.addField.
 */
public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY
}
