// Stand-in for the com.nianzai http library (not served by any registry): only the members the project calls.
package com.nianzai.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    /** The body of an HTTP GET of url, decoded with charset; a failed request throws UncheckedIOException. */
    public static String getContent(String url, String charset) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                return in == null ? "" : new String(in.readAllBytes(), charset);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
