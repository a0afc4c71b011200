/*
 * Copies a file's bytes to another path in 1KB chunks through try-with-resources streams.
 */
package com.meldeza.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static void copyFile(File src, File dest) throws IOException
    {
        byte[] buf = new byte[1024];
        int len;
        // The destination opens first, so it is created or emptied even when the source can't be
        // opened; both streams close on exit, IOException included.
        try (OutputStream out = new FileOutputStream(dest);
             InputStream in = new FileInputStream(src)) {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            out.flush();
            in.close();
        }
    }

}
