/*
 * Realm migration that changes nothing: migrate only reads the version, every SchemaMigration
 * equals every other, and all share one hash code.
 */
package com.galmevel.musica.database;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

public class SchemaMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        realm.getVersion();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof SchemaMigration);
    }

    @Override
    public int hashCode() {
        return 37;
    }
}
