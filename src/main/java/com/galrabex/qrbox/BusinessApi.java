/*
 * Sends JSON requests to one fixed HTTPS host and unwraps the reply envelope, which holds status,
 * message and data fields. request builds the URL, sends a POST when a body is given, reads the
 * reply and throws Failure on a non-2xx code, a status other than "success", malformed JSON or a
 * network error. object and list call request and accept only a JSONObject or a JSONArray as data.
 * json builds request bodies from alternating keys and values.
 */
package com.galrabex.qrbox;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BusinessApi {
    // The qrbox.host system property points the app at another server, such as a stand-in.
    static final String HOST = System.getProperty("qrbox.host", "https://control.qrbox-business.example");
    private static final String BASE = HOST + "/api/business/";

    /**
     * Holds the HTTP status, or 0 when no reply was read or the data had the wrong type.
     */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    Object request(String path, String token, JSONObject body, String... query) throws Exception {
        // A path starting with "/" resolves against HOST and any other against BASE, so "boxes"
        // becomes HOST + "/api/business/boxes".
        Uri.Builder uri = Uri.parse(path.startsWith("/") ? HOST + path : BASE + path).buildUpon();
        // query must alternate key and value; an odd length makes query[i + 1] index past the end.
        for (int i = 0; i < query.length; i += 2) uri.appendQueryParameter(query[i], query[i + 1]);
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        try {
            // Redirects are not followed, so a 3xx code fails the ok check and becomes a Failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            // A body makes the request a POST; without one it stays the default GET.
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count, not the character count, so non-ASCII text
                // still matches the header.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // Codes of 400 and above read the error stream; a null stream becomes an empty object,
            // whose blank status then raises Failure with the default message.
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                JSONObject payload = in == null ? new JSONObject() : new JSONObject(readText(in));
                if (!ok || !"success".equals(payload.optString("status"))) {
                    throw new Failure(status, payload.optString("message", "Máy chủ trả về lỗi (" + status + ")."));
                }
                return payload.opt("data");
            } catch (JSONException e) {
                throw new Failure(status, "Phản hồi máy chủ không đúng định dạng (" + status + ").");
            }
        } catch (SocketTimeoutException e) {
            throw new Failure(0, "Máy chủ phản hồi quá lâu.");
        } catch (IOException e) {
            throw new Failure(0, "Không kết nối được máy chủ QRBox.");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads to the end in 8 KB chunks and decodes once, so a multi-byte UTF-8 character split
     * across chunks is still decoded whole.
     */
    private String readText(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) output.write(chunk, 0, read);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    JSONObject object(String path, String token, JSONObject body, String... query) throws Exception {
        Object data = request(path, token, body, query);
        // JSON null arrives as JSONObject.NULL, which fails this check.
        if (!(data instanceof JSONObject)) throw new Failure(0, "Máy chủ chưa trả về dữ liệu QRBox.");
        return (JSONObject) data;
    }

    JSONArray list(String path, String token, String... query) throws Exception {
        Object data = request(path, token, null, query);
        if (!(data instanceof JSONArray)) throw new Failure(0, "Máy chủ chưa trả về danh sách QRBox.");
        return (JSONArray) data;
    }

    /**
     * Keys must be Strings or the cast throws. Null values are skipped, so optional fields are
     * left out; a JSONException is rethrown unchecked.
     */
    static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) if (values[i + 1] != null) object.put((String) values[i], values[i + 1]);
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
