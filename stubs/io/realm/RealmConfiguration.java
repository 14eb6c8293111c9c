/*
 * Stand-in for Realm Java (realm.io), which keeps objects in memory and in a JSON file:
 * the settings of one Realm. The file is new File(context.getFilesDir(), name), with the context
 * given to Realm.init. The encryption key is accepted and kept but not applied: the file is plain
 * JSON text. The schema version and migration are kept; the migration is not invoked.
 */
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final File file;
    final long schemaVersion;
    final RealmMigration migration;
    final byte[] encryptionKey;

    private RealmConfiguration(Builder builder) {
        this.file = new File(builder.directory, builder.name);
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
        this.encryptionKey = builder.encryptionKey;
    }

    public static class Builder {

        private final File directory;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        private byte[] encryptionKey;

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
            }
            this.directory = Realm.applicationContext.getFilesDir();
        }

        public Builder name(String filename) {
            this.name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        /** Kept with the configuration and not applied. */
        public Builder encryptionKey(byte[] key) {
            // Realm requires a 64-byte key and throws otherwise; this stub accepts any length and
            // never encrypts.
            this.encryptionKey = key;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }

    }
}
