package com.baidu.apkmanager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's apk signature check maps the apk with a DirectByteBuffer, which the JVM under
 * Robolectric refuses; this reads the same bytes into a plain buffer instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject
    private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long position = ReflectionHelpers.<Long>getField(real, "mFilePosition");
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // The stream is left open: closing it would close the verifier's own descriptor.
        new FileInputStream(fd).getChannel().read(buffer, position + offset);
        buffer.flip();
        Method consume = Class.forName("android.util.apk.DataDigester").getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, buffer);
    }
}
