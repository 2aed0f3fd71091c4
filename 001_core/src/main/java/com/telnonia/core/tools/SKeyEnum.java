package com.telnonia.core.tools;

import java.util.UUID;

/**
 * The signing key of each device client code: a device signs its reports with
 * CodecUtil.str2md5(key + ...).
 */
public enum SKeyEnum {
    UFI("ufi", "8d3f2a61c7b04e95");

    private String client;
    private String skey;

    SKeyEnum(String client, String skey) {
        this.client = client;
        this.skey = skey;
    }

    /** The key of client; an unknown client has none, so a fresh random one that no signature matches. */
    public static String getSkey(String client) {
        for (SKeyEnum k : values()) {
            if (k.client.equals(client)) {
                return k.skey;
            }
        }
        return UUID.randomUUID().toString();
    }
}
