/*
 * Turns a whole input stream into one UTF-8 string, for callers holding a response or file stream.
 */
package com.ad.sdk.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamReader {

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String read(InputStream in) throws IOException {
        // Binding the parameter to a try-with-resources variable closes the caller's stream even
        // when a read throws.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
