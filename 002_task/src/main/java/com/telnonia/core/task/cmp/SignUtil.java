package com.telnonia.core.task.cmp;

import com.nianzai.util.CodecUtil;

/**
 * Signs a request to the telecom card platform.
 */
public class SignUtil {

    /** The MD5 of str as lowercase hex. */
    public static String signMD5(String str) {
        return CodecUtil.str2md5(str);
    }
}
