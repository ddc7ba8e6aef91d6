// Stand-in for Realm (io.realm): a small in-memory object store written from this app's calls; the real library's native code cannot load under Robolectric.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list field of a model. It holds the objects themselves; the store keeps the lists of managed
 * objects managed: a null list field becomes an empty list when its owner is created or committed,
 * an unmanaged object found in the list of a managed one is added to the store at commit, and
 * deleting an object takes it out of every list that held it. Iterators follow the index and
 * throw ConcurrentModificationException after an add or remove made outside them.
 */
public class RealmList<E> extends AbstractList<E> {
    private final ArrayList<E> items = new ArrayList<>();

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int location, E object) {
        return items.set(location, object);
    }

    @Override
    public void add(int location, E object) {
        items.add(location, object);
        modCount++;
    }

    @Override
    public E remove(int location) {
        E removed = items.remove(location);
        modCount++;
        return removed;
    }

    /**
     * Deletes every object of the list from the store, then empties the list.
     */
    public boolean deleteAllFromRealm() {
        if (items.isEmpty()) {
            return false;
        }
        for (E item : new ArrayList<>(items)) {
            RealmObject object = (RealmObject) item;
            if (object.realmValid) {
                object.deleteFromRealm();
            }
        }
        clear();
        return true;
    }

    /**
     * A live view of this list sorted by one field.
     */
    public RealmResults<E> sort(final String fieldName, final Sort sortOrder) {
        return new RealmResults<>(null, () -> RealmStore.sorted(new ArrayList<>(items), fieldName, sortOrder));
    }

    // Store-side edits: they do not count as modifications, as in the real library where a delete
    // unlinks the object underneath the list.
    void unlink(Object object) {
        items.removeIf(item -> item == object);
    }

    List<E> contents() {
        return new ArrayList<>(items);
    }

    @SuppressWarnings("unchecked")
    void restore(List<?> contents) {
        items.clear();
        items.addAll((List<E>) contents);
    }
}
