/*
 * Writes a Bitmap as a PNG file at a directory and file name that are set beforehand through
 * chained setters.
 */
package com.bririnex.trucksmart.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {

    private String fileName;
    private Context context;
    private boolean external;
    private File directoryName;

    public ImageSaver(Context context) {
        this.context = context;
    }

    public ImageSaver setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ImageSaver setDirectoryName(File directory) {
        this.directoryName = directory;
        return this;
    }

    /**
     * Both setters must run before this. Failures from opening or writing the file are printed and
     * not rethrown, so the caller gets no signal that the save failed.
     */
    public void save(Bitmap bitmapImage) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(createFile());
            // PNG is lossless, so the quality argument of 100 does not affect the output.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File createFile() {
        // With a null directory, the file name is resolved as a relative path on its own.
        File file = new File(directoryName, fileName);
        return file;
    }
}
