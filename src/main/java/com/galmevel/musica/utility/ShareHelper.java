package com.galmevel.musica.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galmevel.musica.models.Song;

/**
 * Shares a song's link: sends it to Messenger or copies it to the clipboard. The link is the
 * song's stream address. With no song (nothing has played yet) both do nothing.
 */
public class ShareHelper {

    /**
     * Package name of the app that shareToMessenger targets.
     */
    private static final String MESSENGER_PACKAGE = "com.facebook.orca";

    private final Activity activity;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    public void shareToMessenger(Song song) {
        if (song == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, song.getSongUrl());
        // Limits the send to that one app. When it is not installed, startActivity throws
        // ActivityNotFoundException, which is caught below.
        intent.setPackage(MESSENGER_PACKAGE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Messenger is not installed", Toast.LENGTH_SHORT).show();
        }
    }

    public void copyLink(Song song) {
        if (song == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's label is the song title; the pasted text is the stream address.
        clipboard.setPrimaryClip(ClipData.newPlainText(song.getTitle(), song.getSongUrl()));
        Toast.makeText(activity, "Link copied", Toast.LENGTH_SHORT).show();
    }
}
