package com.telnonia.core.task.iot.telecom;

import com.nianzai.util.CodecUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The credentials of a call to the telecom query API: user_id is the account's app key, passwordEnc
 * the MD5 of its secret, and sign the MD5 of user_id, method and secret.
 */
public class Enc {

    public static Map<String, String> getQueryEnc(int index, String method) {
        Operator op = TeleTools.account.get(index);
        Map<String, String> para = new HashMap<String, String>();
        para.put("user_id", op.getUser());
        para.put("passwordEnc", CodecUtil.str2md5(op.getSecretkey()));
        para.put("sign", CodecUtil.str2md5(op.getUser() + method + op.getSecretkey()));
        return para;
    }
}
