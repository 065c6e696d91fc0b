/*
 * Checks that ApkParser.parseApk returns the package name of a signed sample apk and returns null
 * for a three-byte file. The memory-mapped data source is shadowed so that signature verification
 * can read the apk under Robolectric.
 */
package com.baidu.apkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMemoryMappedFileDataSource.class)
public class ApkParserTest {
    @Test
    public void parsesASignedApkAndRejectsABrokenFile() throws Exception {
        assertEquals("com.example.sample.one",
                ApkParser.parseApk(new File("target/sample-one.apk")).packageName);
        File broken = File.createTempFile("broken", ".apk");
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        assertNull(ApkParser.parseApk(broken));
    }
}
