/*
 * Stand-in for Realm Java (realm.io), which keeps objects in memory and in a JSON file:
 * the base class of the models. A model object is managed once it is written to a Realm or read
 * from its file; it then stays the stored object, so setter calls change the stored data (saved
 * at the next commit). Every model has a field named `id` (int or String): its primary key.
 */
package io.realm;

public abstract class RealmObject {

    /** The store that holds this object, or null while it is unmanaged. */
    transient RealmStore realmStore;

    /** Removes this object from its Realm; links to it become null at the commit. */
    public void deleteFromRealm() {
        // Realm also requires an open write transaction here; this stub does not check.
        if (realmStore == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm");
        }
        realmStore.remove(this);
    }
}
