/*
 * Inflates a whole gzip payload held in memory and returns the uncompressed bytes.
 */
package com.ixnodor.agent.app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipUtils {
    /**
     * Inflates a gzip body; throws IOException when the bytes are not gzip.
     */
    public static byte[] unGZip(byte[] data) throws IOException {
        // The constructor reads the gzip header at once, so bytes that are not gzip fail here with
        // a ZipException.
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // read returns -1 at the end of the stream, which ends the loop; each pass copies at most
        // 1024 bytes.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
