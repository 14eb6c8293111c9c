/*
 * Runs on the UI thread to pass the text to the caller's callback, then closes the response body
 * if a response was supplied; a null response means there is nothing to close.
 */
package com.galmevel.musica.manager;

import okhttp3.Response;

class GetDeliverRunnable implements Runnable {
    final GetCallback getCallback;
    final String text;
    final Response response;

    GetDeliverRunnable(GetCallback getCallback, String text, Response originalResponse) {
        this.getCallback = getCallback;
        this.text = text;
        this.response = originalResponse;
    }

    @Override
    public void run() {
        this.getCallback.callback.onResult(text);
        if (response != null) {
            response.body().close();
        }
    }
}
