package com.galmevel.musica.models;

import java.nio.charset.StandardCharsets;

/**
 * The app's own endpoints, file names and keys. Every endpoint is built from one server address,
 * the system property "musica.server" (default http://127.0.0.1:8089). The stand-in catalogue
 * server reads its key, iv and secrets from here too.
 */
public class Constant {

    private static String server() {
        // The property is read on every call, so changing it moves every endpoint built
        // afterwards. The default applies when the property is unset.
        return System.getProperty("musica.server", "http://127.0.0.1:8089");
    }

    /**
     * AES key of the server replies, Base64 text of 16 bytes; also the secret of the play report
     * signature.
     */
    public String getKey() {
        return "QyPeL77xvpzKS2d8Kh9OsA==";
    }

    /**
     * AES iv of the server replies, Base64 text of 16 bytes.
     */
    public String getIv() {
        return "izlS70qASqTgWbLtUtvBwQ==";
    }

    /**
     * Base of the stats POST (base/requestId/signature) and the play report
     * (base/songId/requestId/signature).
     */
    public String getBaseUrl() {
        return server() + "/api/stats";
    }

    /**
     * Secret of the stats POST signature.
     */
    public String getPathKey() {
        return "tt9tyhVG35gda1fhHBMJVTtg";
    }

    /**
     * Realm encryption key, 64 bytes.
     */
    public byte[] getEncryptionKey() {
        // These are the ASCII bytes of the 64-character text, not a decoding of it, which gives
        // the 64 bytes a Realm key requires.
        return "77c380faba4936cec6aebb8780423bbc7b5e522d6e34939c5606abb7ecc4b84f".getBytes(StandardCharsets.US_ASCII);
    }

    public String getDatabaseName() {
        return "musica.realm";
    }

    /**
     * The bundled database asset; it is copied into the files dir under the database's own name, so
     * the first run opens it as the database.
     */
    public String getAssetName() {
        return getDatabaseName();
    }

    /**
     * Base of the sync GET (base/requestId/signature).
     */
    public String getSyncUrl() {
        // Sync requests are GETs under this base.
        return server() + "/api/sync";
    }

    /**
     * Module slug, the secret of the sync GET signature.
     */
    public String getModuleSlug() {
        return "catalogue";
    }
}
