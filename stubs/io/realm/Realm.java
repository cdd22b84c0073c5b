/*
 * Stand-in for Realm's Java API (no Realm that runs on the JVM is served): an in-memory object
 * store, kept from Realm.init to the end of the process, with the real API's names.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    private static Map<Class<?>, List<RealmObject>> store;

    private List<RealmObject> transaction;

    public static void init(Context context) {
        // Each call empties the store, unlike the real Realm.init, which leaves data already
        // stored in place.
        store = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        if (store == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new Realm();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        // Returns a copy taken now, so later commits don't show in it, unlike the real live
        // queries; only objects stored under exactly this class match.
        return new RealmQuery<>(new ArrayList<>((List<E>) store.getOrDefault(clazz, new ArrayList<>())));
    }

    public void beginTransaction() {
        transaction = new ArrayList<>();
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        if (transaction == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        transaction.add(object);
        // Returns the argument itself, not a managed copy as the real copyToRealm does.
        return object;
    }

    public void commitTransaction() {
        for (RealmObject object : transaction) {
            store.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
        }
        transaction = null;
    }

    /**
     * Does nothing, unlike the real close, after which the instance can no longer be used.
     */
    @Override
    public void close() {
    }
}
