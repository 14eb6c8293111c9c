/*
 * Stand-in for Realm Java (realm.io), which keeps objects in memory and in a JSON file.
 * Each configuration file has one store of objects, shared by every Realm instance of that
 * configuration on every thread; it is loaded from the file on first use and saved back to the
 * file after every committed write. Objects are kept by class and primary key (the field `id`).
 * The encryption key of a configuration is accepted and not applied: the file is plain JSON text.
 * The schema version and migration are kept; the migration is not invoked.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm implements Closeable {

    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final ExecutorService ASYNC_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realm-async-transaction");
        thread.setDaemon(true);
        return thread;
    });

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration.file);
        store.opened();
    }

    /** Keeps the application context, whose files dir holds the Realm files. */
    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return new Realm(defaultConfiguration);
    }

    /** Open instances of the configuration on all threads. */
    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        RealmStore store = RealmStore.find(configuration.file);
        return store == null ? 0 : store.globalCount();
    }

    /** Open instances of the configuration on the calling thread. */
    public static int getLocalInstanceCount(RealmConfiguration configuration) {
        RealmStore store = RealmStore.find(configuration.file);
        return store == null ? 0 : store.localCount();
    }

    /** Deletes the configuration's file and drops its objects from memory. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.delete(configuration.file);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /** Stores the object (and the linked objects not yet stored) by its id; it replaces an object with that id. */
    public <E extends RealmObject> E copyToRealm(E object) {
        // Unlike Realm, which throws when an object with this id is already stored and returns a
        // managed copy, this stub replaces that object and returns the one passed.
        store.put(object, newSeenSet());
        return object;
    }

    /** Stores the object by its id, adding it or replacing the object with that id. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        store.put(object, newSeenSet());
        return object;
    }

    /** Stores each object by its id, adding it or replacing the object with that id. */
    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        // Realm leaves these objects unmanaged; this stub stores the objects themselves, so later
        // setter calls change the stored data.
        Set<Object> seen = newSeenSet();
        for (RealmObject object : objects) {
            store.put(object, seen);
        }
    }

    /** Removes every object of the class. */
    public void delete(Class<? extends RealmObject> clazz) {
        // Realm throws on writes outside a write transaction; this stub accepts writes at any
        // time.
        store.deleteAll(clazz);
    }

    /** Takes the write lock of the configuration (one writer at a time, across threads). */
    public void beginTransaction() {
        store.begin();
    }

    /** Points links at the stored objects, saves the file and releases the write lock. */
    public void commitTransaction() {
        store.commit();
    }

    /** Runs the transaction and commits it; if it throws, the writes are undone and the error rethrown. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable error) {
            store.cancel();
            throw error;
        }
        commitTransaction();
    }

    /**
     * Runs the transaction on a background thread with its own instance, then posts onSuccess, or
     * onError with what the transaction threw, to the main looper.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        final Handler handler = new Handler(Looper.getMainLooper());
        ASYNC_EXECUTOR.execute(() -> {
            Realm realm = new Realm(configuration);
            try {
                realm.executeTransaction(transaction);
            } catch (final Throwable error) {
                if (onError != null) {
                    handler.post(() -> onError.onError(error));
                }
                return;
            } finally {
                realm.close();
            }
            if (onSuccess != null) {
                handler.post(onSuccess::onSuccess);
            }
        });
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            store.closed();
        }
    }

    private static Set<Object> newSeenSet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    public interface Transaction {

        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
