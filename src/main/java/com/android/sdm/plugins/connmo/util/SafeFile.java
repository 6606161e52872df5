package com.android.sdm.plugins.connmo.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * 
 * Class to ensure safely write data to file.
 *
 */
public class SafeFile {
    private File mFile = null;

    private File mBakFile = null;

    File mNewFile = null;

    /**
     * Repairs what an interrupted write left behind. For "data", "data.new" is dropped, and
     * "data.bak" is either dropped or restored as "data".
     */
    public SafeFile(File file) {
        ArgumentUtils.checkForNull(file);

        mFile = file;
        mBakFile = new File(file.getAbsolutePath() + ".bak");
        mNewFile = new File(file.getAbsolutePath() + ".new");

        removeTemporaryFiles();
    }

    private void removeTemporaryFiles() {
        removeNewFileIfExists();

        if (exists()) {
            // main file exists, so a remaining backup file is stale.
            removeBakFileIfExists();
        } else if (bakFileExists()) {
            // only backup file exists, so recover backup file to main file.
            recoverBakFile();
        }
    }

    final void removeNewFileIfExists() {
        // if new file exists, then delete it, because it is incomplete.
        IoUtils.removeFileIfExists(mNewFile);
    }

    public boolean exists() {
        return mFile.isFile();
    }

    private void removeBakFileIfExists() {
        // if backup file exists, then delete it, because it should have been be
        // backuped into main file. This commitment depends on the method
        // formalizeNewFile().
        IoUtils.removeFileIfExists(mBakFile);
    }

    private boolean bakFileExists() {
        return mBakFile.isFile();
    }

    private void recoverBakFile() {
        IoUtils.renameFileIfExists(mBakFile, mFile);
    }

    /**
     * Order matters. The main file becomes .bak before .new takes its place, so at every step
     * either the main file or .bak holds a complete copy.
     */
    final void formalizeNewFile(int mode) {
        changeReadPermissionIfNeed(mode);
        backupOriginalFileIfExists();
        renameNewFile();
        removeBakFileIfExists();
    }

    private void changeReadPermissionIfNeed(int mode) {
        // Only world-readable mode changes permissions. Any other mode keeps the default.
        if (mode == Context.MODE_WORLD_READABLE) {
            mNewFile.setReadable(true, false);
        }
    }

    private void backupOriginalFileIfExists() {
        IoUtils.renameFileIfExists(mFile, mBakFile);
    }

    private void renameNewFile() {
        IoUtils.renameFileIfExists(mNewFile, mFile);
    }

    /**
     * Throws FileNotFoundException when the main file is absent, so check exists() first.
     */
    @SneakyThrows
    public InputStream getInputStream() {
        return new FileInputStream(mFile);
    }

    public OutputStream getOutputStream() {
        return getOutputStream(Context.MODE_PRIVATE);
    }

    public OutputStream getOutputStream(int mode) {
        return new SafeFileOutputStream(this, mode);
    }
}
