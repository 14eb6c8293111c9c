/*
 * Sends GET and multipart form POST requests with OkHttp and routes the replies to GetCallback or
 * PostCallback, which decode them and then call the caller's ResponseCallback.
 */
package com.galmevel.musica.manager;

import java.util.HashMap;
import java.util.Set;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Each call builds a new OkHttpClient and runs asynchronously; the callback gets the decoded reply
 * of an HTTP 200, or an empty result when the request fails.
 */
public class HttpHelper {

    /**
     * enqueue returns at once; the result arrives later through GetCallback on the UI thread of
     * KSBaseActivity.currentContext.
     */
    public void get(String url, final ResponseCallback callback) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new GetCallback(this, callback));
    }

    /**
     * Sends each params entry as a form field. params must hold at least one entry, because
     * OkHttp's MultipartBody refuses to build with no parts, and a null map adds none.
     */
    public void post(String url, HashMap<String, String> params, final ResponseCallback callback) {
        OkHttpClient client = new OkHttpClient();

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        if (params != null) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                multipartBuilder.addFormDataPart(key, params.get(key));
            }
        }

        MultipartBody body = multipartBuilder.build();

        // post(body) replaces the empty body passed to method(), so the request carries the
        // multipart form.
        Request request = new Request.Builder()
                .url(url)
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(body)
                .build();

        client.newCall(request).enqueue(new PostCallback(this, callback));
    }

}
