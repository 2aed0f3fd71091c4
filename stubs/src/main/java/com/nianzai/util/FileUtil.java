// Stand-in for the com.nianzai utility library (not served by any registry): only the members the project calls.
package com.nianzai.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

    /** Hands each line of the file to callback, in order. */
    public static void readFileByLine(String file, String charset, Callback<String> callback) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(file), Charset.forName(charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                callback.execute(line);
            }
        }
    }
}
