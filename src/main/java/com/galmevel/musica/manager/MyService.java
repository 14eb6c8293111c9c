/*
 * Runs song downloads through the system DownloadManager and registers each finished file through
 * DataUtils. onStartCommand reads the URL, share id and display name from the intent.
 * startDownload records the share id under the URL, and downloadFile enqueues a request that saves
 * to <share_id>.mp3 in the download directory, recording that path under the download id. The
 * receiver is registered in onCreate and unregistered in onDestroy. It handles each completion
 * broadcast, finds the share id through the download's URL, and stops the service once no recorded
 * downloads remain.
 */
package com.galmevel.musica.manager;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.galmevel.musica.ApplicationKSPlayer;
import com.galmevel.musica.utility.DataUtils;

import java.io.File;
import java.util.HashMap;

public class MyService extends Service {

    private DownloadManager downloadManager;
    /**
     * Maps a song URL to its share id; the receiver looks it up by the URL that DownloadManager
     * reports for the finished download. Starting again with the same URL overwrites the earlier
     * share id.
     */
    private HashMap<String, String> urlToShareId = new HashMap<String, String>();
    /**
     * Download ids this service is waiting on, each with its destination path; the service stops
     * itself once this map is empty.
     */
    private HashMap<Long, String> downloadIdToPath = new HashMap<Long, String>();
    String logTag = "TAG";
    int createCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        String msg = "onCreate: Server " + ++createCount;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on the application context; onDestroy unregisters it.
        ApplicationKSPlayer.context.registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onDestroy() {
        String msg = "onDestroy: Service " + ++destroyCount;
        ApplicationKSPlayer.context.unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    int destroyCount = 0;
    int startCount = 0;
    private Toast toast;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String msg = "onStartCommand: Service" + ++startCount + " " + intent + " " + flags + " " + startId;

            if (intent != null) {
                String songUrl = intent.getStringExtra("songUrl");
                String shareId = intent.getStringExtra("shareId");
                String songDisplay = intent.getStringExtra("songDisplay");

                startDownload(songUrl, shareId, songDisplay);

                // The toast appears even when the request could not be enqueued, because
                // downloadFile swallows its own exceptions.
                toast = Toast.makeText(ApplicationKSPlayer.context, "Download " + songDisplay, Toast.LENGTH_SHORT);
                toast.show();
            }

        } catch (Exception e) {
        }

        // If the process is killed before this start completes, the system restarts the service
        // and redelivers the same intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startDownload(String url, String share_id,  String filename) {

        urlToShareId.put(url, share_id);
        downloadFile(url, share_id, filename);
    }

    public void downloadFile(String url, String share_id, String filename) {
        try {
            Uri downloadUri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);

            request.setTitle(filename);
            // setNotificationVisibility exists only from Honeycomb on, so older releases fall back
            // to the downloads-UI flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            } else {
                request.setVisibleInDownloadsUi(true);
            }

            String destinationPath = buildFilePath(share_id);
            // Saving to a file named after the share id lets LocalSongScanTask later match the
            // file to its Download record by name.
            request.setDestinationUri(Uri.fromFile(new File(destinationPath)));

            // The receiver queries through this field, so it is assigned on every enqueue.
            downloadManager = (DownloadManager) ApplicationKSPlayer.context.getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadId = downloadManager.enqueue(request);

            // remember the destination path for this download id
            downloadIdToPath.put(downloadId, destinationPath);

        } catch (Exception ex) {
        }

    }

    /**
     * Joins the download directory with <share_id>.mp3 without adding a separator, so the
     * directory string must supply the trailing one.
     */
    public String buildFilePath(String share_id) {

        String fileDirectory = DataUtils.getDownloadDirectory();
        String fileName = share_id + ".mp3";
        String destinationPath = fileDirectory + fileName;
        return destinationPath;
    }

    /**
     * Receives every download-complete broadcast delivered to the app. For an id that is not in
     * downloadIdToPath, the reported URL usually finds no share id, so nothing is registered.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Cursor c = null;
            try {
                // Falls back to -1 when the extra is absent; the query then finds no row and the
                // handler does nothing.
                long broadcastDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Uri uri = downloadManager.getUriForDownloadedFile(broadcastDownloadId);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(broadcastDownloadId);
                c = downloadManager.query(query);

                if (c.moveToFirst()) {
                    int columnUrlIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
                    int columnPathIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

                    String url = c.getString(columnUrlIndex);
                    String filepath = c.getString(columnPathIndex);
                    String recordedPath = downloadIdToPath.get(broadcastDownloadId);

                    // Uses the path recorded at enqueue time when the DownloadManager row has no
                    // local URI.
                    if (filepath == null || filepath.length() == 0) {
                        filepath = recordedPath;
                    }

                    // if filepath is null, return
                    if (filepath == null) {
                        // Drops the id so it no longer keeps the service running.
                        downloadIdToPath.remove(broadcastDownloadId);
                        if (downloadIdToPath.size() == 0) {
                            stopSelf();
                        }
                        return;
                    }

                    if (filepath.contains("file://")) {
                        filepath = filepath.replace("file://", "");
                    }

                    if (filepath != null && !filepath.isEmpty()) {

                        File file = new File(filepath);
                        if (file.exists()) {
                            // Registers a download only when its file exists on disk and its URL
                            // maps to a non-empty share id; a download that left no file is simply
                            // dropped.
                            String share_id = urlToShareId.get(url);
                            if (share_id != null && share_id.length() > 0) {
                                DataUtils.registerDownload(filepath, share_id);
                                PlayerState.getInstance().getChangeNotifier().notifyDownloadChanged();
                            }
                        }

                        downloadIdToPath.remove(broadcastDownloadId);
                    }

                    // if hashmap is empty, stop service
                    if (downloadIdToPath.size() == 0) {
                        stopSelf();
                    }
                }

            } catch (Exception ex) {

            } finally {
                // finally runs on every path, including the early return above, so the cursor is
                // always closed once it has been opened.
                if (c != null) {
                    c.close();
                }
            }
        }
    };

}
