/*
 * Uses one shared OkHttp client for three kinds of request, all relative to Api.base(): GET with
 * query parameters, JSON POST and single-file multipart upload. Each public method builds a
 * request and passes it to send. send adds the token header, enqueues the call, parses the
 * envelope and decrypts the data object. Every outcome, including a bad URL or an unreadable body,
 * ends in deliver, which posts the callback to the main looper. The callback is therefore never
 * synchronous, and callers must check whether their screen is still alive.
 */
package com.im.app.net;

import android.os.Handler;
import android.os.Looper;

import com.im.app.util.PayloadCrypto;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP 接口客户端：URL = Api.base() + path，应答信封 {"code":0,"msg":"ok","data":{...}}。
 * 回调总会执行且在主线程；网络失败 code = -1。data 只会是 JSONObject 或 null（已做字段解密）。
 */
public final class ApiClient {
    /**
     * code is the envelope's code, or -1 for any local or transport failure. msg is always a
     * displayable string. data is null unless the envelope's data was a JSON object.
     */
    public interface Callback { void onResult(int code, String msg, JSONObject data); }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client is shared by every call, so connections and threads are pooled. The 60-second
     * write timeout leaves room for uploads.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private ApiClient() {}

    public static void get(String path, JSONObject query, String token, Callback cb) {
        try {
            // HttpUrl.get throws on a malformed base + path. The catch below turns that into code
            // -1 instead of letting it propagate.
            HttpUrl.Builder u = HttpUrl.get(Api.base() + path).newBuilder();
            if (query != null) {
                Iterator<String> it = query.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // Every value is turned into text, e.g. {"page":2} becomes page=2. A JSON null
                    // value would be sent as the text "null".
                    u.addQueryParameter(k, String.valueOf(query.opt(k)));
                }
            }
            send(new Request.Builder().url(u.build()).get(), token, cb);
        } catch (Exception e) {
            deliver(cb, -1, "请求地址无效", null);
        }
    }

    public static void post(String path, JSONObject body, String token, Callback cb) {
        // A null body is still sent as "{}", never as an empty request body.
        String json = body == null ? "{}" : body.toString();
        try {
            send(new Request.Builder().url(Api.base() + path).post(RequestBody.create(json, JSON)), token, cb);
        } catch (Exception e) {
            deliver(cb, -1, "请求地址无效", null);
        }
    }

    /** multipart 上传：只有一个文件字段 file。 */
    public static void upload(String path, File file, String token, Callback cb) {
        try {
            // The content type is guessed from the file extension. An unknown extension falls back
            // to application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(file, MediaType.parse(type == null ? "application/octet-stream" : type)))
                    .build();
            send(new Request.Builder().url(Api.base() + path).post(body), token, cb);
        } catch (Exception e) {
            // Exceptions thrown while building the request, such as from a malformed URL, are
            // reported here as -1.
            deliver(cb, -1, "上传失败：文件无效", null);
        }
    }

    private static void send(Request.Builder rb, String token, Callback cb) {
        // token 为空（null 或 ""）时不带头
        if (token != null && !token.isEmpty()) rb.header("token", token);
        client.newCall(rb.build()).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) {
                deliver(cb, -1, "网络连接失败，请检查网络", null);
            }

            @Override public void onResponse(Call call, Response resp) {
                String text;
                // try-with-resources closes the body even when reading it fails. A missing body
                // becomes "", which then fails JSON parsing below.
                try (ResponseBody b = resp.body()) {
                    text = b == null ? "" : b.string();
                } catch (IOException e) {
                    deliver(cb, -1, "网络连接失败，请检查网络", null);
                    return;
                }
                JSONObject env;
                try {
                    env = new JSONObject(text);
                } catch (Exception e) {
                    // A non-JSON reply, e.g. an HTML page with status 502, becomes -1 with the
                    // status in the message. The HTTP status is otherwise ignored: a 500 carrying
                    // a valid envelope reports the envelope's code.
                    deliver(cb, -1, "服务器响应异常(" + resp.code() + ")", null);
                    return;
                }
                // data 可能是 JSON null；只把对象交给调用方，并按字段名解密 enc:v1: 值
                Object d = env.opt("data");
                // Arrays, strings or JSON null under data are all reduced to null.
                JSONObject data = d instanceof JSONObject ? (JSONObject) PayloadCrypto.decryptDeep(d) : null;
                // An envelope without a code counts as a failure (-1). A missing msg becomes "".
                deliver(cb, env.optInt("code", -1), env.optString("msg", ""), data);
            }
        });
    }

    private static void deliver(Callback cb, int code, String msg, JSONObject data) {
        // The Handler is bound to the main looper, so the callback always runs on the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> cb.onResult(code, msg, data));
    }
}
