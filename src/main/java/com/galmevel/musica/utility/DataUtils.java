package com.galmevel.musica.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.galmevel.musica.manager.DownloadManager2;
import com.galmevel.musica.models.Download;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Network check, ids, the download folder, and the encoding, signing and date rules of the
 * server protocol.
 */
public class DataUtils {

    /**
     * The one date format of the sync markers and the sync rows.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The public Music folder + "/ks/", ending in a separator.
     */
    public static String getDownloadDirectory() {
        return DownloadManager2.getInstance().getDownloadDirectory();
    }

    /**
     * Marks the Download of the song with this share id as complete at filePath.
     */
    public static void registerDownload(final String filePath, String shareId) {
        // The query, the transaction and the close all use this one instance; download cannot be
        // used after the close.
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Download> downloadRealmQuery = realm.where(Download.class);
        downloadRealmQuery.equalTo("song.share_id", shareId);
        final Download download = downloadRealmQuery.findFirst();

        // Nothing happens when no Download matches; one already at status 1 keeps its path and
        // date.
        if (download != null && download.getDownloadStatus() != 1) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    download.setFilePath(filePath);
                    download.setDownloadStatus(1);
                    download.setDownloadDate(new Date());
                }
            });
        }
        realm.close();
    }

    /**
     * Constants are kept as plain text, so this returns its argument unchanged.
     */
    public static String decodeConstant(String value) {
        return value;
    }

    /**
     * Base64 (no line breaks) of the UTF-8 text: the form a secret takes in a signed URL.
     */
    public static String encodeKey(String value) {
        // NO_WRAP gives a single line, unlike encodeParam.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * encodeUrl and encodeSegment give the same output as encodeKey.
     */
    public static String encodeUrl(String value) {
        return encodeKey(value);
    }

    public static String encodeSegment(String value) {
        return encodeKey(value);
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 text: the last segment of a signed URL.
     */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two digits per byte, 64 in all. A negative byte counts up from 256, so -1 gives
                // "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * hashPath and hashValue give the same output as hash.
     */
    public static String hashPath(String value) {
        return hash(value);
    }

    public static String hashValue(String value) {
        return hash(value);
    }

    /**
     * Base64 of the UTF-8 text with line breaks, which callers strip.
     */
    public static String encodeParam(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * A table with no rows has no newest date; its marker is then empty.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII on every device.
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    /**
     * Returns null for text that is not a date.
     */
    public static Date parseDate(String text) {
        try {
            // Only the start of the text has to match; anything after a full date is ignored.
            return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "1"/"0" style flags as int; "true" counts as 1, other text as 0.
     */
    public static int parseFlag(String text) {
        if ("true".equalsIgnoreCase(text)) {
            return 1;
        }
        try {
            // Surrounding spaces are allowed, and any integer passes through, so "2" gives 2.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
