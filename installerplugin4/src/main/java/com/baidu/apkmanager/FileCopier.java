/*
 * Copies one file's bytes to another path through plain streams and reports success as a boolean.
 * The two null-tolerant close helpers let copyFile release both streams in its finally block,
 * whatever the outcome.
 */
package com.baidu.apkmanager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class FileCopier {
    public static boolean copyFile(String source, String destination) {
        if (source == null || destination == null) {
            throw new NullPointerException("args == null");
        } else if (source.equals(destination)) {
            return true;
        } else {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(new File(source));
                // A missing parent directory surfaces here as FileNotFoundException, which yields
                // false.
                outputStream = new FileOutputStream(destination);
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    // Each write uses exactly the count just read, so a 3000-byte file goes out as
                    // 1024, 1024 and 952 bytes before read returns -1.
                    if (read != -1) {
                        outputStream.write(buffer, 0, read);
                    } else {
                        outputStream.flush();
                        return true;
                    }
                }
            } catch (FileNotFoundException e) {
                ThrowableExtension.printStackTrace(e);
                return false;
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
                return false;
            } finally {
                // Close errors are only printed, so they never change the value already chosen for
                // return.
                closeQuietly(outputStream);
                closeQuietly(inputStream);
            }
        }
    }

    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    public static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }
}
