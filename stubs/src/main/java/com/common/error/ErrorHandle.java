/*
 * Stand-in for the shared error handler of the plug-ins' common library, which no registry
 * serves. It logs the error.
 */
package com.common.error;

import android.util.Log;

public final class ErrorHandle {
    public static void handle(Throwable throwable) {
        Log.e("ErrorHandle", "unhandled error", throwable);
    }
}
