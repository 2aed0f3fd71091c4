/*
 * POSTs a UTF-8 body over HttpURLConnection with the caller's headers and returns the reply body
 * as text. The reply is read whatever the status, so a failing platform's message still reaches
 * the caller.
 */
package com.telnonia.core.task.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP POST with a JSON body, for the card platforms.
 */
public class HttpUtils {

    /** POSTs body with the headers given and returns the reply's body. */
    public static String getContentByPost(String url, String body, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        // Allows 10 seconds to connect and 30 to read; a timeout is thrown to the caller as an
        // IOException.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            // These are set after Content-Type, so a caller header of that name replaces the JSON
            // default.
            conn.setRequestProperty(h.getKey(), h.getValue());
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Status 400 and up is read from the error stream. That stream can be null when there is
        // no body, which gives an empty string.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
