/*
 * Tests how SafeFile, SafeProperties and OutputStreamExt recover from leftover ".new" and ".bak"
 * siblings when opened, keep a saved file after a repeated close, and hold writes back until
 * commit. Each test lays out files through the file helper, builds the object under test, and then
 * checks which files remain and what they contain.
 */
package com.android.sdm.plugins.connmo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.nio.file.Files;

public class SafeFileTest {
    /**
     * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so no
     * file left by one test reaches the next.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Creates or overwrites the named file in the temporary folder with the text in the default
     * charset, and returns it.
     */
    private File file(String name, String text) throws Exception {
        File file = new File(mFolder.getRoot(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    @Test
    public void aLeftoverNewFileIsDroppedAndTheMainFileKept() throws Exception {
        File data = file("data", "whole");
        File newFile = file("data.new", "half");
        File bak = file("data.bak", "older");

        // Only building the SafeFile triggers the recovery: with the main file present, "half"
        // from the .new sibling is dropped and the .bak is removed.
        assertTrue(new SafeFile(data).exists());
        assertFalse(newFile.exists());
        assertFalse(bak.exists());
        assertEquals("whole", Files.readString(data.toPath()));
    }

    @Test
    public void aBackupWithoutItsFileBecomesTheFile() throws Exception {
        File data = new File(mFolder.getRoot(), "data");
        File bak = file("data.bak", "k=v\n");

        // With no main file, opening restores from data.bak, so k reads back as "v" and the backup
        // is gone.
        SafeProperties props = new SafeProperties(data);

        assertFalse(bak.exists());
        assertEquals("v", props.getProperty("k"));
    }

    @Test
    public void aSecondCloseKeepsTheSavedFile() throws Exception {
        File data = file("data", "old");
        OutputStream os = new SafeFile(data).getOutputStream();
        os.write('1');
        os.close();
        // A second close must neither truncate "1" nor bring "old" back.
        os.close();
        assertEquals("1", Files.readString(data.toPath()));

        // The same double-close check, this time through OutputStreamExt.
        os = new OutputStreamExt(new SafeFile(data), Context.MODE_PRIVATE);
        os.write('2');
        os.close();
        os.close();
        assertEquals("2", Files.readString(data.toPath()));
    }

    @Test
    public void commitStoresWhatCommitModeKept() throws Exception {
        File data = new File(mFolder.getRoot(), "data");
        SafeProperties props = new SafeProperties(data, SafeProperties.Mode.WRITE_WHEN_COMMIT);
        props.setProperty("k", "v");
        // In WRITE_WHEN_COMMIT mode, setProperty writes nothing to disk yet.
        assertFalse(data.exists());

        props.commit();
        // A fresh SafeProperties reads from disk, which proves that commit saved the value.
        assertEquals("v", new SafeProperties(data).getProperty("k"));
    }
}
