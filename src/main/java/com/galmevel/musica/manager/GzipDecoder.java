/*
 * Inflates a gzip byte array and returns its contents as a string decoded with the platform
 * default charset.
 */
package com.galmevel.musica.manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipDecoder {

    /**
     * Reads at most 32 bytes per call until read returns -1. Input that is empty or not gzip makes
     * the GZIPInputStream constructor throw an IOException, and both response callbacks catch it
     * and deliver an empty result.
     */
    public static String decompress(byte[] input) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(input);
        GZIPInputStream gis = new GZIPInputStream(bis, 32);
        // collect all bytes first so characters split across reads decode correctly
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int chunkSize = 32;
        byte[] buffer = new byte[chunkSize];
        int bytes = 0;
        try {
            while (true) {
                bytes = gis.read(buffer);
                if (bytes == -1) break;
                out.write(buffer, 0, bytes);
            }
        } finally {
            gis.close();
        }
        bis.close();
        return new String(out.toByteArray());
    }
}
