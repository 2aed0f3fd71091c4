// Stand-in for the outside web services the jobs call (cell address, WeChat, the telecom and BW card
// platforms): one program serving each on the port its URL names, on this machine. stubs/hosts points the
// services' host names here; https uses the key that keystore.sh makes.
package com.telnonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebStubs {

    private static final List<HttpServer> servers = new ArrayList<HttpServer>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("web stand-ins started");
    }

    /** Starts every stand-in once in this JVM. */
    public static synchronized void start() throws Exception {
        if (!servers.isEmpty()) {
            return;
        }
        HttpServer http = server(80, false);
        http.createContext("/cell/", new CellService());
        HttpServer https = server(443, true);
        https.createContext("/cgi-bin/", new WeChatService());
        https.createContext("/open-api/", new BwService());
        HttpServer cmp = server(20164, true);
        cmp.createContext("/", new CmpService());
        HttpServer query = server(9001, false);
        query.createContext("/m2m_ec/", new TeleQueryService());
        for (HttpServer s : servers) {
            s.start();
        }
    }

    public static synchronized void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
    }

    private static HttpServer server(int port, boolean secure) throws Exception {
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
        HttpServer server;
        if (secure) {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(stubsDir("target/stubs.jks"))) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(addr, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = s;
        } else {
            server = HttpServer.create(addr, 0);
        }
        servers.add(server);
        return server;
    }

    /** A file under stubs/: the folder is the system property stubs.dir, which run.sh and the tests set. */
    public static File stubsDir(String name) {
        return new File(System.getProperty("stubs.dir", "stubs"), name);
    }

    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<String, String>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    params.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
