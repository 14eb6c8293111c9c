/*
 * Copies one bundled asset, whose name comes from Constant, into the app's private file storage on
 * a background thread. When the copy is done, it records on the main thread that the first run is
 * over and then calls the callback. copyAsset opens both streams and closes them in its finally
 * block, and copyStream moves the bytes between them. I/O errors are printed and swallowed, so the
 * first-run flag is cleared and the callback fires even when the copy fails.
 */
package com.galmevel.musica.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.galmevel.musica.ApplicationKSPlayer;
import com.galmevel.musica.models.Constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopyTask extends AsyncTask<String, Integer, String> {
    public interface CopyCallback {
        void onComplete();
    }
    private CopyCallback callback;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public AssetCopyTask(CopyCallback callback) {
        this.callback=callback;
    }
    @Override
    protected String doInBackground(String... params) {
       // Any arguments passed to execute are ignored; the asset name always comes from Constant.
       copyAsset(new Constant().getAssetName());
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        SharedPreferences.Editor editor = ApplicationKSPlayer.context.getSharedPreferences("com.galmevel.musica", Context.MODE_PRIVATE).edit();
        // commit writes synchronously, so code running in onComplete already reads firstrun as
        // false.
        editor.putBoolean("firstrun", false).commit();
        callback.onComplete();
        super.onPostExecute(result);
    }

    protected void copyAsset(String assetName) {
        AssetManager assetManager = ApplicationKSPlayer.context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(assetName);
            // Uses the asset's own name as the file name in MODE_PRIVATE, which replaces any
            // earlier copy on a rerun.
            out = ApplicationKSPlayer.context.openFileOutput(assetName, Context.MODE_PRIVATE);
            copyStream(in, out);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    private void copyStream(InputStream input, OutputStream output) {
        try
        {
            int read = 0;
            byte[] buffer =new byte[1024];
            // read returns -1 at end of stream, and each pass writes only the bytes actually read;
            // for example, a 2500-byte asset is written as 1024, 1024 and then 452 bytes.
            while((read = input.read(buffer)) !=  -1 ){
                output.write(buffer, 0, read);
            }
        }catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
