/*
 * Binder-based callback whose subclasses define what happens on cancellation.
 */
package com.baidu.apkmanager.binder;

import android.os.Binder;

public abstract class ServiceCallback extends Binder {
    public abstract void onCancel();
}
