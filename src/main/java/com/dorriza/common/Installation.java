/*
 * Returns an id for this install. The first call writes a random UUID string to the file
 * INSTALLATION in the app's files directory, and every call reads that file back whole as UTF-8.
 * The method is synchronized on the class, so two first calls can't both write a UUID. An
 * IOException is rethrown wrapped in a RuntimeException.
 */
package com.dorriza.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * An id of this install: a random UUID made on first use and kept in the app's files.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    public static synchronized String id(Context context) {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        try {
            if (!installation.exists()) {
                FileOutputStream out = new FileOutputStream(installation);
                out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                out.close();
            }
            RandomAccessFile in = new RandomAccessFile(installation, "r");
            // The whole file is read, so the id is exactly the 36-character UUID text written on
            // first use.
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            in.close();
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
