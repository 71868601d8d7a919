/*
 * Stand-in for the Baidu push service client's PushManager. This build has no push service:
 * stopWork only logs the request and does nothing more.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private PushManager() {
    }

    public static void stopWork(Context context) {
        Log.i("PushManager", "stopWork: no push service in this build, nothing to stop");
    }
}
