// Stand-in for the SDK's HTTP module (com.httpmodule), handed on to OkHttp: the body is read and
// the callback runs on OkHttp's worker thread, not on the main thread.
package com.httpmodule;

import java.io.IOException;

import okhttp3.Response;

public class Call {
    private final okhttp3.Call call;

    public Call(okhttp3.Call call) {
        this.call = call;
    }

    public void enqueue(final Callback callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call c, Response response) throws IOException {
                FenneraResponse fenneraResponse;
                try {
                    fenneraResponse = new FenneraResponse(response);
                } catch (IOException e) {
                    callback.onFailure(Call.this, e);
                    return;
                }
                callback.onResponse(Call.this, fenneraResponse);
            }

            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                callback.onFailure(Call.this, e);
            }
        });
    }
}
