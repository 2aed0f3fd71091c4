// Stand-in for the com.nianzai utility library (not served by any registry): only the members the project calls.
package com.nianzai.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {

    /** The value of key in name.properties on the classpath, or null. */
    public static String getValue(String name, String key) {
        Properties props = new Properties();
        try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(name + ".properties")) {
            if (in == null) {
                return null;
            }
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return props.getProperty(key);
    }
}
