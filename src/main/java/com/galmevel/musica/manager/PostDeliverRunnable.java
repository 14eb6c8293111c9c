/*
 * Runs on the UI thread of SplashActivity.activityContext to hand the decoded text to the POST
 * caller's callback, then closes the response body when a response is present.
 */
package com.galmevel.musica.manager;

import okhttp3.Response;

class PostDeliverRunnable implements Runnable {
    final PostCallback postCallback;
    final String text;
    final Response response;

    PostDeliverRunnable(PostCallback postCallback, String text, Response originalResponse) {
        this.postCallback = postCallback;
        this.text = text;
        this.response = originalResponse;
    }

    @Override
    public void run() {
        this.postCallback.callback.onResult(text);
        if (response != null) {
            response.body().close();
        }
    }
}
