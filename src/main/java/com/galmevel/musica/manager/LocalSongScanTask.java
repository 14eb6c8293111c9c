/*
 * Scans the download directory in the background and marks matching Realm Download records as
 * complete, then notifies download listeners on the main thread. Each file whose name contains
 * .mp3 is matched, by its name without that suffix, against song.share_id. A record that is found
 * and not already at status 1 gets the file path, status 1 and the current date in one
 * transaction.
 */
package com.galmevel.musica.manager;

import android.os.AsyncTask;

import com.galmevel.musica.models.Download;
import com.galmevel.musica.utility.DataUtils;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.util.Date;

public class LocalSongScanTask extends AsyncTask<String, Integer, String> {

    @Override
    protected String doInBackground(String... strings) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            final String directory = DataUtils.getDownloadDirectory();
            File folder = new File(directory);
            // listFiles returns null when the directory cannot be read; the loop then throws, and
            // the catch below ends the scan without changing anything.
            File[] listOfFiles = folder.listFiles();

            for (int i = 0; i < listOfFiles.length; i++) {
                String filename = listOfFiles[i].getName();
                if (filename.contains(".mp3")) {

                    // For example, abc.mp3 gives the share id abc; replace removes every
                    // occurrence of .mp3 in the name.
                    final String shareId = filename.replace(".mp3","");

                    RealmQuery<Download> downloadRealmQuery = realm.where(Download.class);
                    downloadRealmQuery.equalTo("song.share_id", shareId);
                    final Download download = downloadRealmQuery.findFirst();

                    // Records already at status 1 are left alone, so a rescan does not overwrite
                    // their path or download date.
                    if (download != null && download.getDownloadStatus() != 1) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                download.setFilePath(directory + shareId + ".mp3");
                                download.setDownloadStatus(1);
                                download.setDownloadDate(new Date());
                            }
                        });
                    }
                    Realm.getDefaultInstance().close();
                }
            }

        } catch (Exception e) {

        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // Runs on the main thread after the scan, even when the scan ended early; the change
        // notifier must already be set in PlayerState.
        PlayerState.getInstance().getChangeNotifier().notifyDownloadChanged();
        super.onPostExecute(s);
    }
}
