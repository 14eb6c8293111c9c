/*
 * Records song downloads in the local Realm database and hands the actual fetch to MyService
 * through an Intent. downloadSong is the entry point: it checks the network first, then storage
 * permission. Without permission it saves the song, view and context in the pending fields and
 * requests access, and onRequestPermissionsResult replays the call with those fields once request
 * code 1 is granted. One shared instance holds the pending fields and the reused toast. Files go
 * into a "ks" folder under the public music directory, which is created on demand together with a
 * .nomedia marker.
 */
package com.galmevel.musica.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.galmevel.musica.ApplicationKSPlayer;
import com.galmevel.musica.R;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.models.Download;
import com.galmevel.musica.models.Song;
import com.galmevel.musica.utility.DataUtils;
import com.galmevel.musica.utility.StoragePermissionHelper;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class DownloadManager2 implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * The three pending fields hold the arguments of the last call that was blocked on permission,
     * and only onRequestPermissionsResult reads them back. A newer blocked call overwrites them.
     */
    private Song pendingSong;
    private View pendingView;
    private Context pendingContext;
    /**
     * One toast is shared across calls. The error and "already downloaded" paths cancel the
     * earlier toast before replacing it, so only the latest message stays on screen.
     */
    private Toast toast;
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static DownloadManager2 instance = new DownloadManager2();

    private DownloadManager2(){

    }

    public static DownloadManager2 getInstance(){
        return instance;
    }

    /**
     * Returns true only when the state equals MEDIA_MOUNTED, so a read-only mount, which reports a
     * different state, gives false.
     */
    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Only request code 1 is handled; any other code does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Replays the blocked call with the saved arguments; if no call was pending,
                    // the grant does nothing.
                    if(pendingSong!=null){
                        downloadSong(pendingSong,pendingContext,pendingView);
                    }
                } else {
                    // On denial the pending song is dropped so a later grant cannot start it. An
                    // indefinite snackbar on the saved view explains what to enable, and its OK
                    // action only dismisses it.
                    pendingSong = null;
                    Snackbar snackbar = Snackbar
                            .make(pendingView, "Please enable external permission in setting to able download.", Snackbar.LENGTH_INDEFINITE)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            });
                    snackbar.show();
                }
                return;
            }
        }
    }
    /**
     * Writes a one-byte ".nomedia" file, which by Android convention tells the media scanner to
     * skip the folder. An existing marker is left alone, and any I/O failure is swallowed, so an
     * unwritable directory simply ends up without a marker.
     */
    private void createNoMediaFile(String _dir) {
        try {
            File noMediaFile = new File(_dir, ".nomedia");
            if (noMediaFile.exists()) {
                return;
            }
            // The stream is closed in finally so the file handle is released even if the write
            // throws.
            FileOutputStream out = new FileOutputStream(noMediaFile);
            try {
                out.write(0);
            } finally {
                out.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Joins the directory, the song's share id and ".mp3"; for example, share id "abc" gives
     * ".../Music/ks/abc.mp3". No separator is added because the directory string already ends in a
     * slash.
     */
    public String getSongFilePath(Download _download) {
        return getDownloadDirectory() + _download.getSong().getShareId() + ".mp3";
    }

    public String getDownloadDirectory() {
        isExternalStorageMounted();
        // The trailing slash matters because getSongFilePath appends the file name directly.
        String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/ks/";
        // Every call creates the folder and marker if they are missing, so callers can use the
        // returned path straight away.
        ensureDirectory(directory);
        return directory;

    }

    public void ensureDirectory(final String _dir) {
        File directory = new File(_dir);
        if (!directory.exists()) {
            // mkdirs also creates any missing parent folders.
            directory.mkdirs();
        }
        createNoMediaFile(_dir);
    }

    public void downloadSong(final Song _song, final Context context, View view) {
        if(context==null){
            Toast.makeText(context,"Null ctx", Toast.LENGTH_LONG).show();
        }
        if(toast==null){
            toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
        }
        // Without a network the call ends here with a short toast before permission is checked, so
        // nothing is saved as pending.
        if(!DataUtils.isNetworkAvailable(context)){
            toast = Toast.makeText(context, ApplicationKSPlayer.context.getResources().getString(R.string.nointernet), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        // The context is cast to Activity for both the permission check and the permission
        // request, so this method expects an Activity.
        if (!StoragePermissionHelper.needsPermission((Activity) context)) {
            // A new record is made only for a non-null song that has no record yet. Its order is
            // one past the current number of downloads (with 4 stored it gets 5). Status starts at
            // 0; the branch below sets 1 once the file is found on disk.
            if (_song != null && !MusicRepository.hasDownload(_song.getId())) {
                final int order = MusicRepository.getDownloads().size()+1;
                final Download download = new Download();
                download.setId(DataUtils.generateId());
                download.setOrder(order);
                download.setSong(_song);
                download.setDate(new Date());
                download.setStatus(0);
                // The record is written in a background Realm transaction. Only after the write
                // succeeds is the service started with the song URL, display name and share id, so
                // the service never runs for a song without a record. Both callbacks close the
                // repository Realm.
                MusicRepository.getRealm().executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {

                        bgRealm.copyToRealmOrUpdate(download);
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // Transaction was a success.
                        Intent intent = new Intent(context, MyService.class);
                        intent.putExtra("songUrl", download.getSong().getSongUrl());
                        intent.putExtra("songDisplay", download.getSong().getDisplayName());
                        intent.putExtra("shareId", download.getSong().getShareId());
                        context.startService(intent);
                        MusicRepository.closeRealm();

                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        toast.cancel();
                        toast = Toast.makeText(context, "Error downloading " + _song.getDisplayName(), Toast.LENGTH_SHORT);
                        toast.show();
                        MusicRepository.closeRealm();

                    }
                });
            } else {
                // Reached when the song already has a download record.
                final Download download = MusicRepository.findDownloadBySong(_song.getId());
                if(download!=null) {
                    final String filePath = getSongFilePath(download);
                    File file = new File(filePath);
                    final int songId = _song.getId();
                    // If the file is on disk, the record is marked status 1 with its path. Inside
                    // the background transaction the record is looked up again by song id, because
                    // Realm objects are tied to the thread that read them.
                    if (file.exists()) {
                        MusicRepository.getRealm().executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm bgRealm) {
                                RealmQuery<Download> query = bgRealm.where(Download.class);
                                // Add a query condition
                                query.equalTo("song.id", songId);
                                Download download = query.findFirst();
                                if(download!=null) {
                                    download.setStatus(1);
                                    download.setFilePath(filePath);

                                }

                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // Transaction was a success.
                                toast.cancel();
                                // The user only sees that the song is already downloaded; no
                                // service is started.
                                toast = Toast.makeText(context, "Already download " + _song.getDisplayName(), Toast.LENGTH_SHORT);
                                toast.show();

                                MusicRepository.closeRealm();

                            }
                        }, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable error) {
                                // Transaction failed and was automatically cancelled.
                                toast.cancel();
                                toast = Toast.makeText(context, "Error downloading " + _song.getDisplayName(), Toast.LENGTH_SHORT);
                                toast.show();

                                MusicRepository.closeRealm();
                            }
                        });
                    } else {
                        // The record exists but its file is gone, so the service is started again
                        // with the same three extras and the record is left unchanged.
                        Intent intent = new Intent(context, MyService.class);
                        intent.putExtra("songUrl", download.getSong().getSongUrl());
                        intent.putExtra("songDisplay", download.getSong().getDisplayName());
                        intent.putExtra("shareId", download.getSong().getShareId());
                        context.startService(intent);
                    }
                }else{
                    // A record was reported present but none was found by song id, so only an
                    // error toast is shown.
                    toast.cancel();
                    toast = Toast.makeText(context, "Error downloading " + _song.getDisplayName(), Toast.LENGTH_SHORT);
                    toast.show();

                }
            }
        } else {
            // Storing the arguments lets the permission callback resume this exact call after the
            // user answers.
            pendingSong = _song;
            pendingView = view;
            pendingContext = context;
            StoragePermissionHelper mStoragePermissionRequester = new StoragePermissionHelper();
            mStoragePermissionRequester.requestPermission((Activity) context);
        }
    }
}
