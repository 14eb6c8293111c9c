/*
 * Runs the app's start-up sequence, then hands over to KSBaseActivity. On Lollipop and later it
 * first asks for permissions and goes on only if none is denied; older versions go straight to
 * checkFirstRun. checkFirstRun moves a prepared database file into place, may delete the Realm
 * database, and copies assets when needed. Either path then calls startLoading and starts a local
 * song scan. startLoading starts a stats sync and opens the main screen without waiting. When the
 * sync finishes, its result feeds a background task and then a data upload.
 */
package com.galmevel.musica.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.galmevel.musica.ApplicationKSPlayer;
import com.galmevel.musica.R;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.manager.HttpHelper;
import com.galmevel.musica.manager.LocalSongScanTask;
import com.galmevel.musica.manager.ResponseCallback;
import com.galmevel.musica.models.Constant;
import com.galmevel.musica.utility.AssetCopyTask;
import com.galmevel.musica.utility.BackgroundTask;
import com.galmevel.musica.utility.DataUtils;
import com.galmevel.musica.utility.StatsSyncTask;
import com.galmevel.musica.utility.SyncDataTask;

import io.realm.Realm;

import java.io.File;
import java.util.UUID;

/**
 * Start-up activity: requests permissions, prepares the Realm database and
 * copies the bundled assets on first run, then opens the main screen.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Passed with the permission request. onRequestPermissionsResult does not compare it.
     */
    int permissionRequestCode = 1;
    /**
     * Static, so it stays set after this activity finishes.
     */
    public static Context activityContext;

    public void runBackgroundTask(final String json) {

        // The completion listener is empty, so nothing waits on this task.
        BackgroundTask task = new BackgroundTask(new BackgroundTask.CompletionListener() {
            @Override
            public void onComplete() {
            }
        });

        task.execute(json);
    }

    public void uploadData() {
        if (DataUtils.isNetworkAvailable(ApplicationKSPlayer.context)) {
            String baseUrl = new Constant().getSyncUrl();
            String moduleSlug = new Constant().getModuleSlug();
            String encodedModuleSlug = DataUtils.encodeUrl(moduleSlug);
            // The URL has three parts: sync base, a fresh random UUID, and hashPath of
            // "base/UUID/encoded slug". With base B and UUID U the result is B/U/hashPath("B/U/" +
            // encodedSlug), so each request has a new path.
            String requestBase = baseUrl + "/" + UUID.randomUUID().toString();
            String url = requestBase + "/" + DataUtils.hashPath(requestBase + "/" + encodedModuleSlug);
            HttpHelper httpHelper = new HttpHelper();
            httpHelper.get(url, new ResponseCallback() {
                @Override
                public void onResult(String result) {

                    // Null, empty and "No new data" responses all become "", so SyncDataTask
                    // always gets a non-null string.
                    if (result == null || result.length() <= 0 || result.contains("No new data has been found.")) {
                        result = "";
                    }

                    SyncDataTask syncTask = new SyncDataTask(new SyncDataTask.SyncDataListener() {
                    });
                    syncTask.execute(result);
                }
            });
        }
    }

    public void startLoading() {
        MusicRepository.getAllSongs();
        MusicRepository.closeRealm();
        StatsSyncTask statsSyncTask = new StatsSyncTask(new StatsSyncTask.ResultCallback() {
            @Override
            public void onResult(String jsonData) {
                // Empty stats skip the background task, but uploadData still runs in every case.
                if (!jsonData.isEmpty()) {
                    runBackgroundTask(jsonData);
                }
                uploadData();
            }
        });
        statsSyncTask.execute("");
        // Called right after execute, so the sync and upload go on after this activity has
        // finished.
        openMainActivity();
    }

    public void checkFirstRun() {
        // Any exception in the steps below is caught and ignored by the empty handler at the end.
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "com.galmevel.musica", Context.MODE_PRIVATE);
            // If the asset-named file exists, it is renamed onto the database file before the size and
            // existence checks below run.
            File databaseFile = new File(getFilesDir()+"/"+new Constant().getDatabaseName());
            File assetFile = new File(getFilesDir()+"/"+new Constant().getAssetName());

            if (assetFile.exists()) {
                assetFile.renameTo(databaseFile);
                if (databaseFile.exists()) {
                    sharedPreferences.edit().putBoolean("firstrun", false).commit();
                    if (sharedPreferences.getBoolean("firstrun", true)) {
                        Realm.deleteRealm(MusicRepository.buildRealmConfiguration());
                    }
                }
            }

            // Reset the Realm database once its file reaches 15 MB
            if (databaseFile.exists()) {
                // Integer division rounds down at each step. 15,728,640 bytes gives 15 and deletes
                // the database; 15,728,639 bytes gives 15359 KB, then 14 MB, and keeps it.
                long size = databaseFile.length();
                size = size / 1024; //Get file size in kilobytes
                size = size / 1024; //Get file size in megabytes

                if (size >= 15) {
                    Realm.deleteRealm(MusicRepository.buildRealmConfiguration());
                }
            }

            // Asset copying runs if the firstrun flag is not false or if the database file is
            // missing. The copy callback opens and closes the Realm once before loading, which the
            // path without copying leaves out.
            if (sharedPreferences.getBoolean("firstrun", true) || !databaseFile.exists()) {
                AssetCopyTask task = new AssetCopyTask(new AssetCopyTask.CopyCallback() {
                    @Override
                    public void onComplete() {
                        MusicRepository.getRealm();
                        MusicRepository.closeRealm();
                        startLoading();
                        final LocalSongScanTask localSongScanTask = new LocalSongScanTask();
                        localSongScanTask.execute("");
                    }
                });
                task.execute("");
            } else {
                startLoading();
                final LocalSongScanTask localSongScanTask = new LocalSongScanTask();
                localSongScanTask.execute("");
            }

        } catch (Exception e) {
        }
    }

    public void requestPermissions() {
        // Asks for four permissions at once. The answer arrives in onRequestPermissionsResult,
        // which decides whether start-up continues.
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.INTERNET,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_NETWORK_STATE
                },
                permissionRequestCode);
    }

    public void openMainActivity() {
        startActivity(new Intent(this, KSBaseActivity.class));
        // Finishing removes the splash screen from the back stack.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        activityContext = this;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            requestPermissions();
        } else {
            checkFirstRun();
        }

        String token = FirebaseInstanceId.getInstance().getToken();
        String msg = "FCM token: " + token;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allGranted = true;
        // If grantResults is empty, the loop never runs, allGranted stays true and start-up
        // continues.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            checkFirstRun();
        } else {
            Toast.makeText(this, "Please grant the requested permissions.", Toast.LENGTH_SHORT).show();
            // Any denied permission closes the splash screen after the toast, and checkFirstRun
            // does not run.
            finish();
        }
    }
}
