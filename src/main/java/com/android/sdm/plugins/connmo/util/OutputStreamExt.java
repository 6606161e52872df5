/*
 * Streams bytes into a SafeFile's mNewFile and, on close, either formalizes that file with the
 * given mode or removes it. Write and flush share one success flag, which close reads to choose
 * between the two.
 */
package com.android.sdm.plugins.connmo.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lombok.SneakyThrows;

class OutputStreamExt extends OutputStream {
    final SafeFile safeFile;

    private OutputStream mOs = null;
    /**
     * Cleared before rethrowing any IOException from write or flush, and never set back to true.
     */
    private boolean mNoWriteException = true;
    private int mMode = Context.MODE_PRIVATE;
    private boolean mClosed = false;

    /**
     * Lombok's SneakyThrows lets checked IOExceptions escape without a throws clause.
     */
    @SneakyThrows
    public OutputStreamExt(SafeFile safeFile, int mode) {
        this.safeFile = safeFile;

        mOs = new FileOutputStream(this.safeFile.mNewFile);

        mMode = mode;
    }

    @Override
    @SneakyThrows
    public void write(int oneByte) {
        try {
            mOs.write(oneByte);
        } catch (IOException ex) {
            mNoWriteException = false;
            throw ex;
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
        // The underlying stream is closed before the file is formalized or removed.
        mOs.close();

        if (mNoWriteException) {
            safeFile.formalizeNewFile(mMode);
        } else {
            safeFile.removeNewFileIfExists();
        }
    }

    @Override
    @SneakyThrows
    public void flush() {
        try {
            mOs.flush();
        } catch (IOException ex) {
            mNoWriteException = false;
            throw ex;
        }
    }
}
