/*
 * File and stream helpers for the safe-file code. The close helpers accept null and only log an
 * IOException. The remove and rename helpers throw IOException through Lombok's SneakyThrows
 * without declaring it.
 */
package com.android.sdm.plugins.connmo.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * Tools of IO.
 *
 */
public abstract class IoUtils {
    private static final String TAG = IoUtils.class.getSimpleName();

    public static void closeInputStreamSilently(InputStream is) {
        try {
            if (is == null) {
                return;
            }
            is.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    public static void closeOutputStreamSilently(OutputStream os) {
        try {
            if (os == null) {
                return;
            }
            os.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    @SneakyThrows
    public static void removeFileIfExists(File file) {
        ArgumentUtils.checkForNull(file);

        // A missing path or a directory is skipped without error. Only an existing file that
        // cannot be deleted throws.
        if (file.isFile() && !file.delete()) {
            throw new IOException("Delete " + file + " unsuccessfully");
        }
    }

    @SneakyThrows
    public static void renameFileIfExists(File oldFile, File newFile) {
        ArgumentUtils.checkForNull(oldFile);
        ArgumentUtils.checkForNull(newFile);

        // Nothing happens when oldFile is not an existing regular file. File.renameTo reports
        // failure by returning false, which is turned into an IOException here.
        if (oldFile.isFile() && !oldFile.renameTo(newFile)) {
            throw new IOException("Rename " + oldFile + " to " + newFile + " unsuccessfully");
        }
    }
}
