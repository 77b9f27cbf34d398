/*
 * Stand-in for the HTML5 runtime's push notification receiver, which no registry serves: a plain
 * one that logs the action it was handed.
 */
package io.dcloud.feature.aps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, intent.getAction());
    }
}
