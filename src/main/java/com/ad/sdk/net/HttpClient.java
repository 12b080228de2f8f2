/*
 * Sends the SDK's HTTP traffic through one shared OkHttp client. post sends JSON asynchronously
 * and hands the fully buffered reply to the main thread, while get downloads bytes synchronously
 * for callers already on a background thread. Both build their URL through resolve, which reads
 * the server system property on every call, so setting or changing it redirects all later requests
 * without rebuilding the client.
 */
package com.ad.sdk.net;

import com.ad.sdk.base.ThreadUtils;
import com.ad.sdk.util.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求，全局一个 OkHttp 客户端
 */
public class HttpClient {
    private static final String TAG = "h";

    /**
     * When this system property holds a base URL such as http://127.0.0.1:8080, it replaces the
     * scheme, host and port of every request URL; unset, URLs stay as given.
     */
    public static final String SERVER_PROPERTY = "adsdk.server";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final HttpClient instance = new HttpClient();
    private final OkHttpClient client = new OkHttpClient();

    public interface HttpCallback {
        void onResponse(Response response);

        /** 网络错误 */
        void onFailure();
    }

    public static HttpClient getInstance() {
        return instance;
    }

    /**
     * Sends the JSON body asynchronously. The body is read off the main thread and both callbacks
     * run on the main thread.
     */
    public void post(final String url, String body, final HttpCallback callback) {
        Request request = new Request.Builder().url(resolve(url)).post(RequestBody.create(JSON, body)).build();
        // Any HTTP status, error codes included, arrives through onResponse; the caller's
        // onFailure sees only transport failures and body read errors.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.warn(TAG, "HTTP", "post " + url + " failed: " + e);
                ThreadUtils.runOnMainThread(callback::onFailure);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // peekBody copies the whole body into memory, so the callback can still read
                    // it on the main thread after the network response is closed in finally.
                    Response buffered = response.newBuilder().body(response.peekBody(Long.MAX_VALUE)).build();
                    ThreadUtils.runOnMainThread(() -> callback.onResponse(buffered));
                } catch (IOException e) {
                    // A failed body copy is treated like a network failure: logged, then
                    // callback.onFailure posted to the main thread.
                    onFailure(call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Downloads url at once, so it must run off the main thread.
     */
    public byte[] get(String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(resolve(url)).build()).execute()) {
            // A non-2xx status throws with the code and URL instead of returning the error page's
            // bytes.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            return response.body().bytes();
        }
    }

    private static HttpUrl resolve(String url) {
        HttpUrl httpUrl = HttpUrl.get(url);
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return httpUrl;
        }
        HttpUrl base = HttpUrl.get(server);
        // Only scheme, host and port come from the base; path and query stay, so a URL on port 443
        // with a base on port 8080 keeps its path but is sent to the base host on 8080 with the
        // base scheme.
        return httpUrl.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }
}
