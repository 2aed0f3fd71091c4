package com.telnonia.core.task.iot.bw;

import com.telnonia.core.task.cmp.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the BW card platform: a JSON body, with appid, timestamp and sign in the headers.
 */
public class Utils {

    public static String getContentByPost(String url, String param, String timestamp, String appid, String sign) throws IOException {
        Map<String, String> header = new HashMap<String, String>();
        header.put("appid", appid);
        header.put("timestamp", timestamp);
        header.put("sign", sign);
        return HttpUtils.getContentByPost(url, param, header);
    }
}
