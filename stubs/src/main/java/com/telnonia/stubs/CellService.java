// Stand-in for the two cell-address services the jobs Celladr and MiFiCelladdress call: the lookup
// service (cell.example, cell.lookup.example: /cell/getAddress.do?devid=…&lac=LAC,CI answers
// {"code":0,"data":"<address>"}, a non-zero code when it does not know the cell) and the fallback
// (vip.cellocation.com: /cell/<key>.php?mcc=…&mnc=…&lac=…&ci=…&output=csv answers
// 0,<lng>,<lat>,<radius>,"<address>", a non-zero first field for an unknown cell or key). Its keys and
// cells are in stubs/cells.csv.
package com.telnonia.stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads cells.csv again on every request and splits each line that is neither blank nor starting
 * with # at its commas. The lookup path answers with the address of the last matching cell row
 * whose tenth field is "both". The csv path answers only if some key row names the key taken from
 * the path.
 */
public class CellService implements HttpHandler {

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = WebStubs.query(ex);
        List<String[]> lines = new ArrayList<String[]>();
        for (String line : Files.readAllLines(WebStubs.stubsDir("cells.csv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isBlank()) {
                lines.add(line.split(","));
            }
        }
        if (path.equals("/cell/getAddress.do")) {
            String[] lacCi = q.getOrDefault("lac", "").split(",");
            JSONObject res = new JSONObject();
            res.put("code", 1);
            res.put("msg", "unknown cell");
            if (lacCi.length == 2 && q.get("devid") != null) {
                for (String[] c : lines) {
                    if (c[0].equals("cell") && c[9].equals("both") && c[3].equals(lacCi[0]) && c[4].equals(lacCi[1])) {
                        res.put("code", 0);
                        res.put("data", c[8]);
                        res.remove("msg");
                    }
                }
            }
            WebStubs.reply(ex, 200, res.toJSONString());
        } else if (path.endsWith(".php") && "csv".equals(q.get("output"))) {
            String key = path.substring("/cell/".length(), path.length() - ".php".length());
            boolean keyKnown = false;
            for (String[] c : lines) {
                keyKnown |= c[0].equals("key") && c[1].equals(key);
            }
            if (!keyKnown) {
                WebStubs.reply(ex, 200, "10001,0,0,0,\"key refused\"");
                return;
            }
            for (String[] c : lines) {
                if (c[0].equals("cell") && c[1].equals(q.get("mcc")) && c[2].equals(q.get("mnc"))
                        && c[3].equals(q.get("lac")) && c[4].equals(q.get("ci"))) {
                    WebStubs.reply(ex, 200, "0," + c[5] + "," + c[6] + "," + c[7] + ",\"" + c[8] + "\"");
                    return;
                }
            }
            WebStubs.reply(ex, 200, "10000,0,0,0,\"unknown cell\"");
        } else {
            WebStubs.reply(ex, 404, "");
        }
    }
}
