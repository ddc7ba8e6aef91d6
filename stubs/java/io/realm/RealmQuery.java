// Stand-in for Realm (io.realm): a small in-memory object store written from this app's calls; the real library's native code cannot load under Robolectric.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

/**
 * Conditions on a model's fields, read by reflection from its private fields. Conditions are
 * ANDed; or() starts a new alternative, and AND binds tighter than OR as in the real library:
 * a.or().b.c means a OR (b AND c). beginGroup()/endGroup() bracket a sub-expression.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final RealmStore.ModelInfo model;
    private final Deque<Group> groups = new ArrayDeque<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        this.model = RealmStore.ModelInfo.of(clazz);
        groups.push(new Group());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addEqualTo(fieldName, value, String.class);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addEqualTo(fieldName, value, Long.class);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addEqualTo(fieldName, value, Boolean.class);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        RealmStore.Column column = model.column(fieldName);
        if (column.field.getType().isPrimitive()) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not nullable.");
        }
        groups.peek().add(object -> column.get(object) != null);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().or();
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without a matching beginGroup()");
        }
        Group group = groups.pop();
        groups.peek().add(group::test);
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        RealmStore.checkSortable(model.column(fieldName));
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        final Predicate<Object> condition = condition();
        final String field = sortField;
        final Sort order = sortOrder;
        return new RealmResults<>(realm, () -> realm.store.find(clazz, condition, field, order));
    }

    public E findFirst() {
        List<E> matches = realm.store.find(clazz, condition(), sortField, sortOrder);
        return matches.isEmpty() ? null : matches.get(0);
    }

    public long count() {
        return realm.store.find(clazz, condition(), null, null).size();
    }

    private RealmQuery<E> addEqualTo(String fieldName, Object value, Class<?> valueType) {
        RealmStore.Column column = model.column(fieldName);
        column.checkComparable(valueType, value);
        groups.peek().add(object -> RealmStore.sameValue(column.get(object), value));
        return this;
    }

    private Predicate<Object> condition() {
        // Only a closed Realm is refused here. The real library also throws when a query runs on a
        // thread other than the one that opened the Realm, and this stub allows it.
        realm.checkOpen();
        if (groups.size() != 1) {
            throw new IllegalStateException("Missing endGroup() for a beginGroup()");
        }
        return groups.peek().copy()::test;
    }

    /**
     * OR of alternatives, each an AND of conditions. An empty group matches everything.
     */
    private static final class Group {
        private final List<List<Predicate<Object>>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<>());
        }

        void add(Predicate<Object> condition) {
            alternatives.get(alternatives.size() - 1).add(condition);
        }

        void or() {
            if (alternatives.get(alternatives.size() - 1).isEmpty()) {
                throw new IllegalStateException("Missing left-hand side of OR");
            }
            alternatives.add(new ArrayList<>());
        }

        boolean test(Object object) {
            for (List<Predicate<Object>> alternative : alternatives) {
                boolean all = true;
                for (Predicate<Object> condition : alternative) {
                    if (!condition.test(object)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }

        Group copy() {
            Group copy = new Group();
            copy.alternatives.clear();
            for (List<Predicate<Object>> alternative : alternatives) {
                copy.alternatives.add(new ArrayList<>(alternative));
            }
            return copy;
        }
    }
}
