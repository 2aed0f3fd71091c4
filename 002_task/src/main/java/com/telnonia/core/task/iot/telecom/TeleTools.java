/*
 * Loads every isp 3 row of kas into account once, when the class is first used. getrealName builds
 * a query URL with credentials signed by Enc.getQueryEnc for one of those accounts, fetches it,
 * and pulls realNameFlag out of the XML reply with a regex.
 */
package com.telnonia.core.task.iot.telecom;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.http.HttpUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The telecom query API: its base URL and its accounts, read from kas as TelecomCMP reads them.
 */
public class TeleTools {

    public static final String host = "http://api.ct10649.com:9001/m2m_ec/";

    public static Map<Integer, Operator> account = new HashMap<Integer, Operator>();

    static {
        List<Map<String, Object>> list = DAOHelper.find("mifi", "select * from kas where isp=3");
        for (Map<String, Object> l : list) {
            Operator oper = new Operator();
            oper.setUser(l.get("app_key").toString());
            oper.setSecretkey(l.get("app_screct").toString());
            // Accounts are keyed by the kas row id, so the index passed to getrealName must be
            // such an id.
            account.put(Integer.parseInt(l.get("id").toString()), oper);
        }
    }

    /** 1 when the card iccid is real-named on account index, else 0. */
    public static int getrealName(int index, String iccid) {
        Map<String, String> para = Enc.getQueryEnc(index, "realNameQueryIot");
        String url = host + "query.do?method=realNameQueryIot" +
                "&user_id=" + para.get("user_id") +
                "&iccid=" + iccid +
                "&passWord=" + para.get("passwordEnc") +
                "&sign=" + para.get("sign");
        Matcher m = Pattern.compile("<realNameFlag>(.*?)</realNameFlag>").matcher(HttpUtil.getContent(url, "utf-8"));
        // A reply without the element, or with any value but 1, gives 0, so a failed query reads
        // as not real-named.
        return m.find() && "1".equals(m.group(1)) ? 1 : 0;
    }
}
