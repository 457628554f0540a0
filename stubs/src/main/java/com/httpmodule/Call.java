// Stand-in for the SDK's HTTP module (com.httpmodule), handed on to OkHttp: the body is read off
// the main thread, then the callback runs on the main thread.
package com.httpmodule;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Response;

public class Call {
    private final okhttp3.Call call;
    private final Handler main = new Handler(Looper.getMainLooper());

    public Call(okhttp3.Call call) {
        this.call = call;
    }

    public void enqueue(final Callback callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call c, Response response) {
                final FenneraResponse fenneraResponse;
                try {
                    fenneraResponse = new FenneraResponse(response);
                } catch (final IOException e) {
                    onFailure(c, e);
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onResponse(Call.this, fenneraResponse);
                        } catch (IOException e) {
                            callback.onFailure(Call.this, e);
                        }
                    }
                });
            }

            @Override
            public void onFailure(okhttp3.Call c, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(Call.this, e);
                    }
                });
            }
        });
    }
}
