/*
 * Checks FileCopier.copyFile inside a JUnit temporary folder. A normal copy must reproduce the
 * bytes, and copying a file onto itself must still report true. A missing source must return false
 * and create no destination, and a null source must throw NullPointerException.
 */
package com.baidu.apkmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class FileCopierTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copiesAndHandlesSamePathMissingSourceAndNull() throws Exception {
        File source = folder.newFile("source.apk");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        File destination = new File(folder.getRoot(), "copy.apk");
        assertTrue(FileCopier.copyFile(source.getPath(), destination.getPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(destination.toPath()));
        // Both arguments name the same file here, and the call is still expected to succeed.
        assertTrue(FileCopier.copyFile(source.getPath(), source.getPath()));

        File missingCopy = new File(folder.getRoot(), "missing-copy.apk");
        assertFalse(FileCopier.copyFile(new File(folder.getRoot(), "missing.apk").getPath(), missingCopy.getPath()));
        assertFalse(missingCopy.exists());
        // Reaching the next line means the null source was accepted, so the test fails with an
        // AssertionError instead of passing silently.
        try {
            FileCopier.copyFile(null, destination.getPath());
            throw new AssertionError("null source was accepted");
        } catch (NullPointerException expected) {
        }
    }
}
