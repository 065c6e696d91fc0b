package com.baidu.apkmanager;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's session succeeds as soon as it is committed; here a committed session waits, as on
 * a device, until the test decides its outcome with setSessionSucceeds or setSessionFails.
 */
@Implements(PackageInstaller.Session.class)
public class ShadowPendingSession extends ShadowPackageInstaller.ShadowSession {
    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        ReflectionHelpers.setField(ShadowPackageInstaller.ShadowSession.class, this, "statusReceiver", statusReceiver);
    }
}
