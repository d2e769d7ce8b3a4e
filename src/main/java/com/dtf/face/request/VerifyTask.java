/*
 * Client for the server. init and verify build a JSON body and pass it to request, which posts on
 * a ThreadControl worker, parses the answer and delivers it on the main looper. open and post form
 * the blocking HTTP layer, also called directly by RecordService and the example. A generation
 * counter lets release drop answers already in flight. The NetworkEnv must be set before any call,
 * because post reads its url.
 */
package com.dtf.face.request;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dtf.face.ToygerConfig;
import com.dtf.face.network.APICallback;
import com.dtf.face.network.model.NetworkEnv;
import com.dtf.face.thread.ThreadControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 与服务端的init、verify请求。请求在工作线程，结果回到主线程；失败回调code 2002。
 */
public class VerifyTask {
    // Bumped by release: answers of requests started before it are dropped.
    private static final AtomicInteger sGeneration = new AtomicInteger();

    public static void init(String zimId, String metaInfo, APICallback<JSONObject> callback) {
        JSONObject body = new JSONObject();
        body.put("zimId", zimId);
        body.put("metaInfo", metaInfo);
        // The timeout is read from the config at call time, so a change affects only later
        // requests.
        request("/init", body, ToygerConfig.getInstance().getTimeoutForInit(), callback);
    }

    public static void verify(String zimId, APICallback<JSONObject> callback) {
        JSONObject body = new JSONObject();
        body.put("zimId", zimId);
        request("/verify", body, ToygerConfig.getInstance().getTimeoutForVerify(), callback);
    }

    public static void release() {
        sGeneration.incrementAndGet();
    }

    private static void request(final String path, final JSONObject body, final int timeoutSeconds,
                                final APICallback<JSONObject> callback) {
        // Captured when the request is sent and compared at delivery, on the main thread.
        final int generation = sGeneration.get();
        ThreadControl.run(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                String error = null;
                try {
                    // Any exception from connecting, timing out, an HTTP error status or parsing
                    // becomes the error text.
                    answer = JSON.parseObject(post(path, body.toJSONString(), timeoutSeconds));
                } catch (Exception e) {
                    error = String.valueOf(e);
                }
                final JSONObject finalAnswer = answer;
                final String finalError = error;
                // Delivers on the main looper, so callbacks can touch UI, and they run only when
                // that looper processes its queue.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If release ran in between, the answer is dropped. For example, a request
                        // sent at generation 3 is discarded once release has made the generation
                        // 4.
                        if (generation != sGeneration.get()) {
                            return;
                        }
                        if (finalAnswer != null) {
                            callback.onSuccess(finalAnswer);
                        } else {
                            // Every transport or parse failure maps to code 2002, with the
                            // exception text as the message.
                            callback.onError("2002", finalError, null);
                        }
                    }
                });
            }
        });
    }

    // A connection through the NetworkEnv's proxy, if any.
    public static HttpURLConnection open(String url, int timeoutSeconds) throws IOException {
        NetworkEnv env = ToygerConfig.getInstance().getNetworkEnv();
        URL target = new URL(url);
        // Uses the env's proxy when one is set; otherwise it opens a direct connection with the
        // default settings.
        HttpURLConnection connection = (HttpURLConnection) (env != null && env.proxy != null
                ? target.openConnection(env.proxy) : target.openConnection());
        // Converts seconds to ms, so 5 gives 5000 ms for the connect and for each read.
        connection.setConnectTimeout(timeoutSeconds * 1000);
        connection.setReadTimeout(timeoutSeconds * 1000);
        return connection;
    }

    // POSTs body to the server url + path and returns the answer.
    public static String post(String path, String body, int timeoutSeconds) throws IOException {
        // The path is appended as is, for example "/log" after the configured url.
        HttpURLConnection connection = open(ToygerConfig.getInstance().getNetworkEnv().url + path, timeoutSeconds);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Closing the output stream completes the body before the answer is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // HttpURLConnection.getInputStream throws IOException on an HTTP error status, so callers
        // see a failure rather than an error body.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            // Collects the whole answer in memory before decoding it as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
        }
        return answer.toString("UTF-8");
    }
}
