// Stand-in for the BW card platform (https://ntf-oc.hb-vpc-prod.bwae.org/open-api/) as BW calls it: the
// real-name flag of a card (handle/auth), its flow in a month (query/flowMonthNow) and its status
// (query/cardStatus). Accounts and cards come from stubs/bw.json. A request carries the headers appid,
// timestamp and sign = MD5(appid + secret + timestamp); the body names the card by cardId.
package com.telnonia.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nianzai.util.CodecUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public class BwService implements HttpHandler {

    private final JSONObject data;

    public BwService() throws IOException {
        data = CmpService.load("bw.json");
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JSONObject req = JSON.parseObject(WebStubs.body(ex));
        String appid = ex.getRequestHeaders().getFirst("appid");
        JSONObject acc = CmpService.find(data, "accounts", "appid", appid);
        JSONObject card = CmpService.find(data, "cards", "iccid", req == null ? null : req.getString("cardId"));
        if (!path.endsWith("/handle/auth") && !path.endsWith("/query/flowMonthNow") && !path.endsWith("/query/cardStatus")) {
            WebStubs.reply(ex, 404, "");
            return;
        }
        String code = "0000";
        String msg = "success";
        Map<String, Object> body = null;
        if (acc == null || !CodecUtil.str2md5(appid + acc.getString("secret")
                + ex.getRequestHeaders().getFirst("timestamp")).equals(ex.getRequestHeaders().getFirst("sign"))) {
            code = "1001";
            msg = "appid or sign is wrong";
        } else if (card == null) {
            code = "2001";
            msg = "no such card";
        } else if (path.endsWith("/handle/auth")) {
            body = Map.of("flag", card.getBooleanValue("realName"));
        } else if (path.endsWith("/query/flowMonthNow")) {
            body = Map.of("used", CmpService.used(card, req.getString("month"), 0));
        } else {
            body = Map.of("status", card.getIntValue("status"));
        }
        JSONObject res = new JSONObject();
        res.put("respStatus", Map.of("code", code, "msg", msg));
        res.put("respBody", body);
        WebStubs.reply(ex, 200, res.toJSONString());
    }
}
