// Stand-in for the remote service tier that UFiServer reaches through Hessian (001_core RCPService): one
// program publishing MiFiService, ActionService, UFICDRService and BaseService at the URLs of 001_core's
// server.properties. Each runs the SQL of a call through DAOHelper on its data source; rows go back as plain HashMaps.
package com.telnonia.stubs;

import com.caucho.hessian.server.HessianSkeleton;
import com.nianzai.base.dao.util.DAOHelper;
import com.sun.net.httpserver.HttpServer;
import com.telnonia.rpc.base.service.ActionService;
import com.telnonia.rpc.base.service.BaseService;
import com.telnonia.rpc.base.service.UFICDRService;
import com.telnonia.rpc.mifi.service.MiFiService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * All four services share one HttpServer, bound to the host and port of the mifi URL, each under
 * its own URL path, and start publishes them once per JVM. Each call runs its SQL through
 * DAOHelper on that service's data source, and getMap gives null when no row comes back. A failed
 * call answers 500 with the exception's text.
 */
public class RpcServer implements MiFiService, ActionService, UFICDRService, BaseService {

    private static HttpServer server;
    private final String source;

    public RpcServer(String source) {
        this.source = source;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("remote service tier started");
    }

    /** Publishes the four services once in this JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        Properties urls = new Properties();
        try (InputStream in = new FileInputStream(WebStubs.stubsDir("../001_core/src/main/resources/server.properties"))) {
            urls.load(in);
        }
        publish(urls.getProperty("mifiserviceurl"), MiFiService.class, "mifidevice");
        publish(urls.getProperty("actionserviceurl"), ActionService.class, "action");
        publish(urls.getProperty("uficdrserviceurl"), UFICDRService.class, "uficdr");
        publish(urls.getProperty("baseserviceurl"), BaseService.class, "mifi");
        server.start();
    }

    private static void publish(String url, Class<?> api, String source) throws IOException {
        URI uri = URI.create(url);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        }
        HessianSkeleton skeleton = new HessianSkeleton(new RpcServer(source), api);
        server.createContext(uri.getPath(), ex -> {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int status = 200;
            try {
                skeleton.invoke(ex.getRequestBody(), buf);
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                buf.reset();
                buf.write(String.valueOf(e).getBytes());
            }
            ex.sendResponseHeaders(status, buf.size());
            try (OutputStream out = ex.getResponseBody()) {
                buf.writeTo(out);
            }
        });
    }

    public void execSql(String sql) {
        DAOHelper.execute(source, sql);
    }

    public List<Object> getFields(String sql) {
        return DAOHelper.findOneFiled(source, sql);
    }

    public Map<String, Object> getMap(String sql) {
        List<Map<String, Object>> rows = getMapList(sql);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<Map<String, Object>> getMapList(String sql) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : DAOHelper.find(source, sql)) {
            rows.add(new HashMap<String, Object>(row));
        }
        return rows;
    }
}
