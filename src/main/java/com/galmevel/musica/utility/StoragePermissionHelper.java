package com.galmevel.musica.utility;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests the permission to write to external storage, where downloads are saved.
 */
public class StoragePermissionHelper {

    /**
     * DownloadManager2.onRequestPermissionsResult handles this request code.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * True from Android 6.0 on while the permission is not granted; earlier versions grant it at
     * install.
     */
    public static boolean needsPermission(Activity activity) {
        // The permission is only checked from Android 6.0 on; the && skips the check on earlier
        // versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(Activity activity) {
        // The answer arrives in the activity's onRequestPermissionsResult with request code 1.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
    }
}
