// Stand-in for Realm (io.realm): a small in-memory object store written from this app's calls; the real library's native code cannot load under Robolectric.
package io.realm;

import java.util.ArrayList;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

/**
 * A live list of the objects a query (or a sorted RealmList) matches: every access runs the query
 * again, so writes and deletes made since show at once. An iterator walks the matches of the
 * moment it was made, so a for-each loop may change or delete the objects it visits.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Supplier<List<E>> source;

    RealmResults(Realm realm, Supplier<List<E>> source) {
        this.realm = realm;
        this.source = source;
    }

    private List<E> current() {
        if (realm != null) {
            realm.checkOpen();
        }
        return source.get();
    }

    @Override
    public E get(int location) {
        return current().get(location);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(current()).iterator();
    }

    /**
     * Deletes every matching object from the store.
     */
    public boolean deleteAllFromRealm() {
        List<E> matches = new ArrayList<>(current());
        if (matches.isEmpty()) {
            return false;
        }
        for (E match : matches) {
            ((RealmObject) match).deleteFromRealm();
        }
        return true;
    }
}
