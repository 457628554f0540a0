/*
 * Builds OkHttp calls on one shared client without running them: get puts each param in the URL
 * query, and post sends them as a form body. The caller must execute or enqueue the Call that is
 * returned.
 */
package com.fennera.manager;

import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

// 광고 서버 요청을 만든다: GET은 파라미터를 쿼리에, POST는 폼으로
public class RetrofitService {
    /**
     * One client serves every call, so all requests share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static Call get(String url, Map<String, String> params) {
        // HttpUrl.get throws IllegalArgumentException when the URL cannot be parsed, for example
        // when it has no http or https scheme.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.addQueryParameter(e.getKey(), e.getValue());
        }
        return client.newCall(new Request.Builder().url(builder.build()).build());
    }

    public static Call post(String url, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            form.add(e.getKey(), e.getValue());
        }
        return client.newCall(new Request.Builder().url(url).post(form.build()).build());
    }
}
