/*
 * Stand-in for Realm Java (realm.io), which keeps objects in memory and in a JSON file:
 * the untyped Realm handed to a RealmMigration. Migrations are not invoked by this stand-in (the
 * app has one schema version), so it only answers the schema version of its configuration.
 */
package io.realm;

public class DynamicRealm {

    private final RealmConfiguration configuration;

    DynamicRealm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public long getVersion() {
        return configuration.schemaVersion;
    }

}
