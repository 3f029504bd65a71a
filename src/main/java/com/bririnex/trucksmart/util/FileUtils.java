/*
 * Copies a stream into a file, first creating the file and any missing parent directories.
 */
package com.bririnex.trucksmart.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Recurses toward the root until it reaches an existing directory, then creates each missing
     * level on the way back. If a path component exists as a plain file, mkdir fails there and an
     * IOException is thrown.
     */
    private static void mkdir_p(File dir) throws IOException {
        if (dir.exists() && dir.isDirectory())
            return;
        mkdir_p(dir.getParentFile());
        if (!dir.mkdir()) {
            throw(new IOException("Could not make directory: " + dir));
        }
    }

    public static void copyFile(InputStream in, File outFile) throws IOException {
        if (!outFile.exists()) {
            mkdir_p(outFile.getParentFile());
            if (!outFile.createNewFile()) {
                throw(new IOException("Could not create file " + outFile.getPath()));
            }
        }
        byte[] buf = new byte[1024];
        OutputStream out = null;
        try {
            out = new FileOutputStream(outFile);
            for (;;) {
                int len = in.read(buf);
                // A read returning 0 or -1 ends the copy.
                if (len <= 0)
                    break;
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            // Also closes the caller's input stream, whether the copy succeeded or failed, so the
            // stream cannot be reused after the call.
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }
}
