/*
 * Wraps one shared OkHttpClient: init creates it once, the three request methods each build a
 * Request and pass it to enqueue, which turns OkHttp's two callbacks into a single HttpResponse
 * call, while download hands back an unstarted Call for the caller to drive. init must run before
 * any request or download, since those use the client field directly.
 */
package com.calrero.iotandroidsdk.utils;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The SDK's HTTP calls on OkHttp. Every answer reaches its HttpResponse on OkHttp's thread: the
 * HTTP status code with the body, or -1 with the reason when the call fails.
 */
public class NetworkUtil {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Null until init runs; every request shares this one client, so they share its connection
     * pool and dispatcher threads.
     */
    private static OkHttpClient client;

    /**
     * Synchronized with the null check, so a second or concurrent init keeps the first client
     * instead of replacing it.
     */
    public static synchronized void init() {
        if (client == null) {
            client = new OkHttpClient();
        }
    }

    public static void getRequest(String url, Map<String, String> params, HttpResponse httpResponse) {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, on the caller's thread
        // and before any callback.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Each key and value is percent-encoded, so {"q": "a b"} becomes ?q=a%20b appended
                // to any query the URL already has.
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        enqueue(new Request.Builder().url(builder.build()).build(), httpResponse);
    }

    public static void postRequest(String url, HttpResponse httpResponse) {
        // OkHttp's post needs a body, so an empty one with no media type is sent.
        enqueue(new Request.Builder().url(url).post(RequestBody.create(new byte[0], null)).build(), httpResponse);
    }

    public static void postJsonRequest(String url, Map<String, Object> params, HttpResponse httpResponse) {
        // The map becomes one JSON object, for example {"id": 5} is sent as {"id":5} with the
        // UTF-8 JSON content type.
        RequestBody body = RequestBody.create(new JSONObject(params).toString(), JSON);
        enqueue(new Request.Builder().url(url).post(body).build(), httpResponse);
    }

    /**
     * @return the call, not yet started: the caller enqueues it and may cancel it
     */
    public static Call download(String url) {
        return client.newCall(new Request.Builder().url(url).build());
    }

    private static void enqueue(Request request, final HttpResponse httpResponse) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                httpResponse.response(-1, e.getMessage(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The try-with-resources closes the body on both branches, which releases the
                // connection; body.string() reads the whole body into memory.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful()) {
                        httpResponse.response(response.code(), response.message(), body.string());
                    } else {
                        // A non-2xx answer is reported like a transport failure, with -1 and the
                        // code in the message: a 404 gives (-1, "HTTP 404", null).
                        httpResponse.response(-1, "HTTP " + response.code(), null);
                    }
                }
            }
        });
    }

    public interface HttpResponse {
        /**
         * data is non-null only on a 2xx answer; status is then the HTTP code.
         */
        void response(int status, String msg, String data);
    }
}
