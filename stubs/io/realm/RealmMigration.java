/*
 * Stand-in for Realm Java (realm.io), which keeps objects in memory and in a JSON file:
 * the schema migration of a configuration. It is stored with the configuration and not invoked,
 * since every file is written at the one schema version the app has (1).
 */
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
