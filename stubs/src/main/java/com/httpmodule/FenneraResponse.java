// Stand-in for the SDK's HTTP module (com.httpmodule): an OkHttp response whose body was read at
// once, so that the connection is released whether or not the SDK reads the body.
package com.httpmodule;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class FenneraResponse {
    private final Response response;
    private final ResponseBody body;

    FenneraResponse(Response response) throws IOException {
        this.response = response;
        try (ResponseBody raw = response.body()) {
            body = raw == null ? null : ResponseBody.create(raw.contentType(), raw.string());
        }
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public String message() {
        return response.message();
    }

    public ResponseBody body() {
        return body;
    }
}
