// Stand-in for the com.nianzai utility library (not served by any registry): only the members the project calls.
package com.nianzai.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Tools {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String getExceptionMessage(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
