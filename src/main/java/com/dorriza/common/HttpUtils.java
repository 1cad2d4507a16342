/*
 * Blocking HTTP helpers over one shared OkHttpClient. get puts params into the URL's query string
 * and post sends them as a form body. Both hand their request builder to execute, which adds the
 * headers, runs the call on the calling thread and returns the body as a string.
 */
package com.dorriza.common;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {
    /**
     * One client serves every call, so all requests share its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Sends params in the query string and returns the response body.
     */
    public static String get(String url, Map<String, String> headers, Map<String, String> params) throws IOException {
        // headers and params are iterated, so neither may be null; pass empty maps when there is
        // nothing to send. A malformed url makes HttpUrl.get throw before any request is built.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
        }
        return execute(new Request.Builder().url(urlBuilder.build()), headers);
    }

    /**
     * Sends params as a form and returns the response body.
     */
    public static String post(String url, Map<String, String> headers, Map<String, String> params) throws IOException {
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            formBuilder.add(param.getKey(), param.getValue());
        }
        return execute(new Request.Builder().url(url).post(formBuilder.build()), headers);
    }

    private static String execute(Request.Builder requestBuilder, Map<String, String> headers) throws IOException {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }
        // The status code is not checked, so an error response's body is returned like any other.
        // try-with-resources closes the response once the body has been read whole.
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            return response.body().string();
        }
    }
}
