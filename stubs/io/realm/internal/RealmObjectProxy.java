/*
 * Stand-in for Realm's io.realm.internal.RealmObjectProxy, the interface of the managed proxy
 * subclasses Realm generates for models, with the object-context call that Realm injects into
 * their constructors. Part of the Realm stand-in. The stand-in
 * keeps plain model objects and makes no proxy subclasses, so no model is a RealmObjectProxy and
 * the guarded call in the Song and PlaylistEntry2 constructors does not run.
 */
package io.realm.internal;

/**
 * Lacks Realm's realmGet$proxyState() accessor.
 */
public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
