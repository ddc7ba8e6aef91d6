// Stand-in for Realm (io.realm): a small in-memory object store written from this app's calls; the real library's native code cannot load under Robolectric.
package io.realm;

/**
 * Base of every model class. A managed object is the very instance the store holds, so its setters
 * write straight into the store, as edits of a managed object do in the real library. The two
 * fields below are transient so that Gson and the models' own field walks leave them alone.
 */
public abstract class RealmObject {
    transient RealmStore realmStore;
    transient boolean realmValid;

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (!realmValid) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        realmStore.delete(this);
    }
}
