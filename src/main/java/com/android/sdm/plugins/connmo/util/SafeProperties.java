package com.android.sdm.plugins.connmo.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import lombok.SneakyThrows;

/**
 * Class to safely store simple properties in a file.
 *
 */
public class SafeProperties {

    /**
     * Describe when property of saved to file. If mode is WRITE_WHEN_SET, changes
     * of property is saved to file immediately. If mode is WRITE_WHEN_COMMIT,
     * changes of property are not saved to file when they are set.
     *
     */
    public enum Mode {
        WRITE_WHEN_SET, WRITE_WHEN_COMMIT
    }

    private SafeFile mFile = null;

    private Properties mProperties = new Properties();

    private Mode mMode = Mode.WRITE_WHEN_SET;

    /**
     * A missing file starts empty. Leftover .new or .bak files are handled by SafeFile before
     * loading.
     */
    public SafeProperties(File file, Mode mode) {
        ArgumentUtils.checkForNull(file);
        ArgumentUtils.checkForNull(mode);

        mFile = new SafeFile(file);
        if (mFile.exists()) {
            loadProperties();
        }
        mMode = mode;
    }

    public SafeProperties(File file) throws IOException {
        this(file, Mode.WRITE_WHEN_SET);
    }

    @SneakyThrows
    private void loadProperties() {
        InputStream is = null;
        try {
            is = mFile.getInputStream();
            mProperties.load(is);
        } catch (IOException e) {
            throw e;
        } finally {
            // close input stream before the file is deleted by next write
            // operation.
            IoUtils.closeInputStreamSilently(is);
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public String getProperty(String key) {
        return mProperties.getProperty(key);
    }

    /**
     * The key must contain non-blank text and the value must be non-null. In WRITE_WHEN_SET, every
     * call rewrites the whole file.
     */
    public void setProperty(String key, String value) throws IOException {
        ArgumentUtils.checkForContent(key);
        ArgumentUtils.checkForNull(value);

        mProperties.setProperty(key, value);
        // In WRITE_WHEN_COMMIT the change stays only in memory here.
        if (mMode == Mode.WRITE_WHEN_SET) {
            storeToFile();
        }
    }

    public void removeProperty(String key) throws IOException {
        ArgumentUtils.checkForContent(key);

        mProperties.remove(key);
        if (mMode == Mode.WRITE_WHEN_SET) {
            storeToFile();
        }
    }

    /**
     * Writes the properties to the file. In WRITE_WHEN_COMMIT, this is when changes are saved.
     */
    public void commit() throws IOException {
        storeToFile();
    }

    /**
     * Writes the full property set. Closing the stream after the store is what moves the new file
     * into place, and its failure is thrown. The close in finally only discards a failed store.
     */
    @SneakyThrows
    private void storeToFile() {
        OutputStream os = null;
        try {
            // getOutputStream uses MODE_PRIVATE, so stored properties are never made
            // world-readable.
            os = mFile.getOutputStream();
            mProperties.store(os, null);
            os.close();
        } catch (IOException e) {
            throw e;
        } finally {
            IoUtils.closeOutputStreamSilently(os);
        }
    }

    public Enumeration propertyNames() {
        return mProperties.propertyNames();
    }
}
