/*
 * Handles the asynchronous reply to an HttpHelper GET on OkHttp's background thread and passes the
 * outcome to the caller's ResponseCallback on the UI thread of the Activity held in
 * KSBaseActivity.currentContext. An HTTP 200 body is Base64 decoded, AES decrypted with the key
 * and IV taken from Constant, and gunzipped. Every other outcome reaches the callback as an empty
 * string. GetDeliverRunnable then closes the response body whenever a response is passed to it.
 */
package com.galmevel.musica.manager;

import android.app.Activity;
import android.util.Base64;

import com.galmevel.musica.activities.KSBaseActivity;
import com.galmevel.musica.models.Constant;
import com.galmevel.musica.utility.DataUtils;

import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class GetCallback implements Callback {
    /**
     * The caller's callback; GetDeliverRunnable reads this field directly.
     */
    final ResponseCallback callback;

    GetCallback(HttpHelper getHelper, ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        ((Activity) KSBaseActivity.currentContext).runOnUiThread(new GetDeliverRunnable(this, "", null));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A failed request, like an undecodable reply, reaches the callback as an empty result.
        if (response.code() == 200) {

            try {
                String body = response.body().string();

                byte[] encKey = Base64.decode(DataUtils.decodeConstant(new Constant().getKey()), Base64.DEFAULT);
                byte[] iv = Base64.decode(DataUtils.decodeConstant(new Constant().getIv()), Base64.DEFAULT);

                SecretKeySpec aesKey = new SecretKeySpec(encKey, "AES");

                String decrypted_str = "";
                try {
                    // Base64 decoding of the body happens inside this inner try, so a malformed
                    // body gives an empty result while the response is still passed on to be
                    // closed.
                    decrypted_str = GzipDecoder.decompress(crypto.aes.cipher.AesCipher.decrypt(aesKey, iv, Base64.decode(body, Base64.DEFAULT)));
                } catch (Exception e) {
                    // undecodable response: deliver an empty result
                }

                ((Activity) KSBaseActivity.currentContext).runOnUiThread(new GetDeliverRunnable(this, decrypted_str, response));
            } catch (Exception e) {
                response.body().close();
                e.printStackTrace();
                ((Activity) KSBaseActivity.currentContext).runOnUiThread(new GetDeliverRunnable(this, "", null));
            }

        } else {
            ((Activity) KSBaseActivity.currentContext).runOnUiThread(new GetDeliverRunnable(this, "", response));
        }
    }
}
