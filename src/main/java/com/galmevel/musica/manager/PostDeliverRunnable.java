package com.galmevel.musica.manager;

import okhttp3.Response;

class PostDeliverRunnable implements Runnable {
    final PostCallback outer;
    final String text;
    final Response response;

    PostDeliverRunnable(PostCallback postCallback, String text, Response originalResponse) {
        this.outer = postCallback;
        this.text = text;
        this.response = originalResponse;
    }

    @Override
    public void run() {
        this.outer.callback.onResult(text);
        if (response != null) {
            response.body().close();
        }
    }
}
