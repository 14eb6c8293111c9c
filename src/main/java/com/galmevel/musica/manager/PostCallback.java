/*
 * Handles the asynchronous reply to an HttpHelper POST the same way GetCallback handles a GET, but
 * delivers through the Activity held in SplashActivity.activityContext. On HTTP 200 the body is
 * Base64 decoded, AES decrypted with the key and IV from Constant, and gunzipped. The resulting
 * text goes to the caller's ResponseCallback on that Activity's UI thread. A network failure, a
 * non-200 status or a reply that cannot be decoded reaches the callback as an empty string.
 */
package com.galmevel.musica.manager;

import android.app.Activity;
import android.util.Base64;

import com.galmevel.musica.activities.SplashActivity;
import com.galmevel.musica.models.Constant;
import com.galmevel.musica.utility.DataUtils;

import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class PostCallback implements Callback {
        final ResponseCallback callback;
        PostCallback(HttpHelper postHelper, ResponseCallback callback) {
            this.callback = callback;
        }

        /**
         * Called on OkHttp's thread when no response arrived; the runnable gets a null response,
         * so there is no body to close.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            e.printStackTrace();
            ((Activity)SplashActivity.activityContext).runOnUiThread(new PostDeliverRunnable(this, "", null));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A failed request, like an undecodable reply, reaches the callback as an empty result.
            if (response.code() == 200) {

                try {
                    // string() loads the whole body into memory, and a body can be read only once,
                    // so all decoding below works from this copy.
                    String body = response.body().string();

                    byte[] encKey = Base64.decode(DataUtils.decodeConstant(new Constant().getKey()), Base64.DEFAULT);
                    byte[] iv = Base64.decode(DataUtils.decodeConstant(new Constant().getIv()), Base64.DEFAULT);

                    SecretKeySpec aesKey = new SecretKeySpec(encKey, "AES");

                    // Base64 decoding before decryption; invalid Base64 jumps to the outer catch,
                    // which delivers an empty result.
                    byte[] encrypted_bytes = Base64.decode(body, Base64.DEFAULT);

                    String decrypted_str = "";
                    try {
                        // The decrypted bytes must be gzip data; otherwise decompress throws and
                        // the result stays empty.
                        decrypted_str = GzipDecoder.decompress(crypto.aes.cipher.AesCipher.decrypt(aesKey, iv, encrypted_bytes));
                    } catch (Exception e) {
                        // undecodable response: deliver an empty result
                    }



                    ((Activity)SplashActivity.activityContext).runOnUiThread(new PostDeliverRunnable(this, decrypted_str, response));

                } catch (Exception e) {
                    response.body().close();
                    e.printStackTrace();
                    ((Activity)SplashActivity.activityContext).runOnUiThread(new PostDeliverRunnable(this, "", null));
                }


            } else {
                ((Activity)SplashActivity.activityContext).runOnUiThread(new PostDeliverRunnable(this, "", response));
            }
        }
}
