// Stand-in for WeChat's access-token and template-message endpoints that wx.Message calls:
// GET /cgi-bin/token?grant_type=client_credential&appid=…&secret=… gives an access token (valid 7200 s)
// for an account in stubs/wechat.csv, and POST /cgi-bin/message/template/send?access_token=… takes a
// template message for a live token, a template of its account and an openid that follows it. Each
// message taken is appended, one line, to stubs/target/wx-outbox.txt.
package com.telnonia.stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WeChatService implements HttpHandler {

    /** access token -> {appid, expiry in epoch ms} */
    private final Map<String, Object[]> tokens = new HashMap<String, Object[]>();
    private long msgid = 1000;

    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = WebStubs.query(ex);
        Set<String> data = new HashSet<String>();
        for (String line : Files.readAllLines(WebStubs.stubsDir("wechat.csv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                data.add(line.trim());
            }
        }
        JSONObject res = new JSONObject();
        if (path.equals("/cgi-bin/token") && "client_credential".equals(q.get("grant_type"))) {
            if (data.contains("account," + q.get("appid") + "," + q.get("secret"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                // Each new token is kept alongside the account's earlier ones, and those stay
                // usable until their own expiry, whereas WeChat retires an account's previous
                // token shortly after it issues a new one.
                tokens.put(token, new Object[] {q.get("appid"), System.currentTimeMillis() + 7200 * 1000L});
                res.put("access_token", token);
                res.put("expires_in", 7200);
            } else {
                // WeChat answers these failures with its own five-digit error codes, while this
                // stub uses 1 to 4 here and below and gives an expired token the same code as an
                // unknown one.
                error(res, 1, "appid or secret refused");
            }
        } else if (path.equals("/cgi-bin/message/template/send") && ex.getRequestMethod().equals("POST")) {
            Object[] token = tokens.get(q.get("access_token"));
            JSONObject msg = JSONObject.parseObject(WebStubs.body(ex));
            if (token == null || (Long) token[1] < System.currentTimeMillis()) {
                error(res, 2, "access_token unknown or expired");
            } else if (!data.contains("template," + token[0] + "," + msg.getString("template_id"))) {
                error(res, 3, "template unknown");
            } else if (!data.contains("user," + token[0] + "," + msg.getString("touser"))) {
                error(res, 4, "openid does not follow this account");
            } else {
                msgid++;
                try (Writer out = new FileWriter(WebStubs.stubsDir("target/wx-outbox.txt"), StandardCharsets.UTF_8, true)) {
                    out.write(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "\t" + msgid + "\t" + token[0] + "\t"
                            + msg.toJSONString() + "\n");
                }
                error(res, 0, "ok");
                res.put("msgid", msgid);
            }
        } else {
            WebStubs.reply(ex, 404, "");
            return;
        }
        WebStubs.reply(ex, 200, res.toJSONString());
    }

    private static void error(JSONObject res, int code, String msg) {
        res.put("errcode", code);
        res.put("errmsg", msg);
    }
}
