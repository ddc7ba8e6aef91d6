// Stand-in for Realm (io.realm): a small in-memory object store written from this app's calls; the real library's native code cannot load under Robolectric.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

/**
 * A handle on one in-memory store. As with the real library, each thread gets one instance per
 * configuration, counted: getInstance hands the same instance back and close() only lets go of
 * it when every getInstance on that thread has been closed. Closing the last reference while a
 * write transaction is open rolls the transaction back.
 */
public class Realm implements Closeable {
    private static Context application;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<String, Realm>> THREAD_INSTANCES = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<>();
        }
    };

    final RealmStore store;
    final Thread owner;
    private final String name;
    private int references;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.name = configuration.getRealmFileName();
        this.store = RealmStore.forName(name);
        this.owner = Thread.currentThread();
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        // Another application object means another process: it starts with empty stores, since
        // nothing is kept on disk.
        if (application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            RealmStore.clearAll();
            THREAD_INSTANCES.remove();
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    static synchronized boolean isInitialized() {
        return application != null;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        Map<String, Realm> instances = THREAD_INSTANCES.get();
        Realm realm = instances.get(configuration.getRealmFileName());
        if (realm == null || realm.closed) {
            realm = new Realm(configuration);
            instances.put(configuration.getRealmFileName(), realm);
        }
        realm.references++;
        return realm;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        references--;
        if (references > 0) {
            return;
        }
        if (store.isWriter(this)) {
            store.rollbackWrite(this);
        }
        closed = true;
        if (Thread.currentThread() == owner) {
            THREAD_INSTANCES.get().remove(name);
        }
    }

    public void beginTransaction() {
        checkOpen();
        store.beginWrite(this);
    }

    public void commitTransaction() {
        checkOpen();
        store.commitWrite(this);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkOpen();
        return store.create(this, clazz, false, null);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        return store.create(this, clazz, true, primaryKeyValue);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
