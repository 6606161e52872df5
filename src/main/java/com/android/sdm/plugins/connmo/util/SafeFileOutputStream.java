/*
 * Writes into SafeFile's .new file and decides on close whether to keep it. If no write or flush
 * failed, SafeFile moves the new file over the main one. Otherwise the new file is deleted.
 * mNoWriteException carries that outcome to close.
 */
package com.android.sdm.plugins.connmo.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lombok.SneakyThrows;

class SafeFileOutputStream extends OutputStream {
    final SafeFile safeFile;
    private OutputStream mOs = null;
    private boolean mNoWriteException = true;
    private int mMode = Context.MODE_PRIVATE;
    private boolean mClosed = false;

    @SneakyThrows
    public SafeFileOutputStream(SafeFile safeFile, int mode) {
        this.safeFile = safeFile;

        // FileOutputStream creates or truncates the .new file, and an open failure escapes
        // unchecked.
        mOs = new FileOutputStream(safeFile.mNewFile);
        mMode = mode;
    }

    /**
     * OutputStream's array writes fall back to this method byte by byte, so every write failure is
     * recorded.
     */
    @Override
    @SneakyThrows
    public void write(int oneByte) {
        try {
            mOs.write(oneByte);
        } catch (IOException e) {
            mNoWriteException = false;
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public void close() {
        // Only the first close commits; a later one would move the saved file to .bak and drop it.
        if (mClosed) {
            return;
        }
        mClosed = true;
        // The stream is closed before any rename, so the .new file is complete and no longer held
        // open.
        mOs.close();

        if (mNoWriteException) {
            safeFile.formalizeNewFile(mMode);
        } else {
            // exceptions occur during writing, so remove the temporary file
            safeFile.removeNewFileIfExists();
        }
    }

    @Override
    @SneakyThrows
    public void flush() {
        try {
            mOs.flush();
        } catch (IOException e) {
            mNoWriteException = false;
            throw e;
        }
    }
}
