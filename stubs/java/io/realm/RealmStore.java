// Stand-in for Realm (io.realm): a small in-memory object store written from this app's calls; the real library's native code cannot load under Robolectric.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The object store behind every Realm of one configuration name: a table (list in creation order)
 * of managed objects per model class. All access is synchronized on the store. One Realm at a time
 * holds the write transaction; a Realm on another thread that begins one waits for it to end, and
 * beginning a second one on the same Realm throws. beginWrite takes a snapshot of every table,
 * field value and list, which rollbackWrite puts back. Readers on other threads see uncommitted
 * changes (the objects are shared), unlike the real library's isolated versions.
 */
final class RealmStore {
    /**
     * Stores live only in this map for the life of the process, and nothing is written to disk.
     * The real library keeps each configuration's data in a file that outlasts the process.
     */
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    private final String name;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private Realm writer;
    private Snapshot snapshot;

    private RealmStore(String name) {
        this.name = name;
    }

    static void clearAll() {
        synchronized (STORES) {
            STORES.clear();
        }
    }

    static RealmStore forName(String name) {
        synchronized (STORES) {
            RealmStore store = STORES.get(name);
            if (store == null) {
                store = new RealmStore(name);
                STORES.put(name, store);
            }
            return store;
        }
    }

    // ---- transactions ----

    synchronized void beginWrite(Realm realm) {
        if (writer == realm) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + name);
        }
        while (writer != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for the write transaction of " + name, e);
            }
        }
        writer = realm;
        snapshot = new Snapshot();
    }

    synchronized void commitWrite(Realm realm) {
        if (writer != realm) {
            throw new IllegalStateException("Can't commit a non-existing write transaction");
        }
        manageReachable();
        endWrite();
    }

    synchronized void rollbackWrite(Realm realm) {
        if (writer != realm) {
            throw new IllegalStateException("Can't cancel a non-existing write transaction");
        }
        snapshot.restore();
        endWrite();
    }

    synchronized boolean isWriter(Realm realm) {
        return writer == realm;
    }

    private void endWrite() {
        writer = null;
        snapshot = null;
        notifyAll();
    }

    private void checkWritable() {
        if (writer == null || writer.owner != Thread.currentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    // ---- objects ----

    synchronized <E extends RealmObject> E create(Realm realm, Class<E> clazz, boolean withPrimaryKey, Object primaryKeyValue) {
        if (writer != realm) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
        ModelInfo model = ModelInfo.of(clazz);
        if (withPrimaryKey && model.primaryKey == null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has no primary key defined.");
        }
        if (!withPrimaryKey && model.primaryKey != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        E object;
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz.getName(), e);
        }
        if (withPrimaryKey) {
            Column key = model.primaryKey;
            key.checkComparable(primaryKeyValue == null ? null : primaryKeyValue.getClass(), primaryKeyValue);
            for (RealmObject existing : table(clazz)) {
                if (sameValue(key.get(existing), primaryKeyValue)) {
                    throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue + " .");
                }
            }
            key.set(object, primaryKeyValue);
        }
        manage(object);
        return object;
    }

    synchronized void delete(RealmObject object) {
        checkWritable();
        List<RealmObject> table = table(object.getClass());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                table.remove(i);
                break;
            }
        }
        object.realmValid = false;
        // Take the object out of every list and link that points at it.
        for (List<RealmObject> other : tables.values()) {
            for (RealmObject holder : other) {
                for (Column column : ModelInfo.of(holder.getClass()).columns) {
                    Object value = column.get(holder);
                    if (value instanceof RealmList) {
                        ((RealmList<?>) value).unlink(object);
                    } else if (value == object) {
                        column.set(holder, null);
                    }
                }
            }
        }
    }

    synchronized <E> List<E> find(Class<E> clazz, Predicate<Object> condition, String sortField, Sort sortOrder) {
        List<E> matches = new ArrayList<>();
        for (RealmObject object : table(clazz)) {
            if (condition.test(object)) {
                matches.add(clazz.cast(object));
            }
        }
        return sortField == null ? matches : sorted(matches, sortField, sortOrder);
    }

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    /**
     * The caller's own instance joins the store. Unlike the real library, nothing afterwards stops
     * its setters from changing the store outside a write transaction, where the real library
     * throws IllegalStateException.
     */
    private void manage(RealmObject object) {
        table(object.getClass()).add(object);
        object.realmStore = this;
        object.realmValid = true;
        for (Column column : ModelInfo.of(object.getClass()).columns) {
            if (column.isList() && column.get(object) == null) {
                column.set(object, new RealmList<>());
            }
        }
    }

    /**
     * At commit, objects that managed objects reach through their lists or links but that were
     * never created in the store are added to it, as the real library copies them in.
     */
    private void manageReachable() {
        // In the real library, an unmanaged object added to a managed list or link is copied in at
        // once, and the original stays unmanaged. Here the very instance joins the store, and only
        // at commit, so queries made inside the transaction do not find it yet.
        ArrayDeque<RealmObject> pending = new ArrayDeque<>();
        for (List<RealmObject> table : tables.values()) {
            pending.addAll(table);
        }
        while (!pending.isEmpty()) {
            RealmObject holder = pending.pop();
            for (Column column : ModelInfo.of(holder.getClass()).columns) {
                Object value = column.get(holder);
                if (column.isList() && value == null) {
                    column.set(holder, new RealmList<>());
                } else if (value instanceof RealmList) {
                    for (Object item : (RealmList<?>) value) {
                        if (item instanceof RealmObject && ((RealmObject) item).realmStore == null) {
                            manage((RealmObject) item);
                            pending.push((RealmObject) item);
                        }
                    }
                } else if (value instanceof RealmObject && ((RealmObject) value).realmStore == null) {
                    manage((RealmObject) value);
                    pending.push((RealmObject) value);
                }
            }
        }
    }

    // ---- values ----

    static boolean sameValue(Object stored, Object value) {
        if (stored == null || value == null) {
            return stored == value;
        }
        if (stored instanceof Number && value instanceof Number) {
            if (stored instanceof Double || stored instanceof Float || value instanceof Double || value instanceof Float) {
                return ((Number) stored).doubleValue() == ((Number) value).doubleValue();
            }
            return ((Number) stored).longValue() == ((Number) value).longValue();
        }
        return stored.equals(value);
    }

    static void checkSortable(Column column) {
        if (column.isList() || RealmObject.class.isAssignableFrom(column.field.getType())) {
            throw new IllegalArgumentException("Sort is not supported on field '" + column.field.getName() + "'.");
        }
    }

    /**
     * Sorts by one field; null sorts before every value, equal values keep their order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <E> List<E> sorted(List<E> objects, String fieldName, Sort sortOrder) {
        if (objects.isEmpty()) {
            return objects;
        }
        final Column column = ModelInfo.of(objects.get(0).getClass()).column(fieldName);
        checkSortable(column);
        Comparator<E> comparator = (a, b) -> {
            Comparable x = (Comparable) column.get(a);
            Comparable y = (Comparable) column.get(b);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return x.compareTo(y);
        };
        Collections.sort(objects, sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
        return objects;
    }

    // ---- rollback ----

    private final class Snapshot {
        private final Map<Class<?>, List<RealmObject>> savedTables = new LinkedHashMap<>();
        private final Map<RealmObject, Object[]> savedValues = new IdentityHashMap<>();
        private final Map<RealmList<?>, List<?>> savedLists = new IdentityHashMap<>();

        Snapshot() {
            for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
                savedTables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                for (RealmObject object : entry.getValue()) {
                    List<Column> columns = ModelInfo.of(object.getClass()).columns;
                    Object[] values = new Object[columns.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = columns.get(i).get(object);
                        if (values[i] instanceof RealmList && !savedLists.containsKey(values[i])) {
                            savedLists.put((RealmList<?>) values[i], ((RealmList<?>) values[i]).contents());
                        }
                    }
                    savedValues.put(object, values);
                }
            }
        }

        void restore() {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject object : table) {
                    if (!savedValues.containsKey(object)) {
                        // Created in the cancelled transaction: no longer in the store.
                        object.realmStore = null;
                        object.realmValid = false;
                    }
                }
            }
            tables.clear();
            tables.putAll(savedTables);
            for (Map.Entry<RealmObject, Object[]> entry : savedValues.entrySet()) {
                RealmObject object = entry.getKey();
                List<Column> columns = ModelInfo.of(object.getClass()).columns;
                for (int i = 0; i < columns.size(); i++) {
                    columns.get(i).set(object, entry.getValue()[i]);
                }
                object.realmStore = RealmStore.this;
                object.realmValid = true;
            }
            for (Map.Entry<RealmList<?>, List<?>> entry : savedLists.entrySet()) {
                entry.getKey().restore(entry.getValue());
            }
        }
    }

    // ---- model metadata ----

    /**
     * One persisted field of a model: every non-static, non-transient field declared by the model
     * class or its superclasses below RealmObject.
     */
    static final class Column {
        final Field field;

        Column(Field field) {
            this.field = field;
            field.setAccessible(true);
        }

        Object get(Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Object object, Object value) {
            try {
                field.set(object, convert(value));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean isList() {
            return RealmList.class.isAssignableFrom(field.getType());
        }

        private Object convert(Object value) {
            if (!(value instanceof Number)) {
                return value;
            }
            Class<?> type = field.getType();
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == short.class || type == Short.class) {
                return number.shortValue();
            } else if (type == byte.class || type == Byte.class) {
                return number.byteValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
            return value;
        }

        /**
         * Refuses a value the field could never hold, as the real query builder does.
         */
        void checkComparable(Class<?> valueType, Object value) {
            Class<?> type = field.getType();
            if (value == null) {
                if (type.isPrimitive()) {
                    throw new IllegalArgumentException("Field '" + field.getName() + "' is not nullable.");
                }
                return;
            }
            boolean fits;
            if (valueType == String.class) {
                fits = type == String.class;
            } else if (valueType == Boolean.class) {
                fits = type == boolean.class || type == Boolean.class;
            } else if (valueType == Date.class) {
                fits = type == Date.class;
            } else if (Number.class.isAssignableFrom(valueType)) {
                fits = type == int.class || type == long.class || type == short.class || type == byte.class
                        || type == double.class || type == float.class || Number.class.isAssignableFrom(type);
            } else {
                fits = false;
            }
            if (!fits) {
                throw new IllegalArgumentException("Field '" + field.getName() + "': type mismatch. Was "
                        + type.getSimpleName() + ", got " + valueType.getSimpleName() + ".");
            }
        }
    }

    static final class ModelInfo {
        private static final Map<Class<?>, ModelInfo> MODELS = new ConcurrentHashMap<>();

        final Class<?> clazz;
        final List<Column> columns = new ArrayList<>();
        private final Map<String, Column> byName = new HashMap<>();
        Column primaryKey;

        private ModelInfo(Class<?> clazz) {
            this.clazz = clazz;
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    Column column = new Column(field);
                    columns.add(column);
                    byName.put(field.getName(), column);
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        primaryKey = column;
                    }
                }
            }
        }

        static ModelInfo of(Class<?> clazz) {
            ModelInfo model = MODELS.get(clazz);
            if (model == null) {
                model = new ModelInfo(clazz);
                MODELS.put(clazz, model);
            }
            return model;
        }

        Column column(String fieldName) {
            Column column = byName.get(fieldName);
            if (column == null) {
                throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
            }
            return column;
        }
    }
}
