/*
 * On a background thread, reads each plugin's saved task id and install flag from PrefsCache,
 * clears them, and posts a result JSON with cmdid 2003 on the default EventBus. The values are
 * cleared before the post, so each stored result is sent at most once. PrefsCache.init must have
 * run first, or no stored task id is seen.
 */
package com.baidu.otasdk.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.eventbus.lib.EventBus;

import org.json.JSONObject;

public final class OtaTaskReporter {
    public final static String[] PLUGIN_NAMES = {"otaplugin", "installerplugin"};

    /**
     * Each call starts a new thread, and it is not joined.
     */
    public static void startReporting()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OtaTaskReporter.reportPendingResults();
            }
        }).start();
    }

    private static void reportPendingResults()
    {
        for (String plugin : PLUGIN_NAMES) {
            // Keys look like "otaplugin_task_id" and "otaplugin_install"; a missing key reads as
            // an empty string or false.
            String taskId = PrefsCache.getString(plugin + "_task_id");
            boolean result = PrefsCache.getBoolean(plugin + "_install", false);

            // A plugin with no saved task id is skipped and its prefs are left as they are.
            if (!TextUtils.isEmpty(taskId)) {
                PrefsCache.putString(plugin + "_task_id", "");
                PrefsCache.putBoolean(plugin + "_install", false);
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("cmdid", 2003);
                    jsonObj.put("taskid", taskId);
                    // true sends result "0" with an empty reason; false sends "1" with "invalid
                    // plugin apk".
                    jsonObj.put("result", result ? "0" : "1");
                    jsonObj.put("reason", result ? "" : "invalid plugin apk");
                    OtaTaskReporter.postResult(jsonObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void postResult(final String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        // Subscribers receive event id 2003 with the JSON text under the bundle key "data".
        EventBus.getDefault().post(new EventBus.IBean() {
            @Override
            public int getId() {
                return 2003;
            }

            @Override
            public Bundle getData() {
                Bundle bundle = new Bundle();
                bundle.putString("data", json);
                return bundle;
            }
        });
    }
}
