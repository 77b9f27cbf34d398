/*
 * Routes incoming broadcasts by action. After boot it initializes the push SDK with the
 * application context, and the click action opens MainActivity. Every other action, including the
 * create-notification one, falls through to the parent NotificationReceiver's handling.
 */
package com.tencent.avsdk.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.igexin.sdk.PushManager;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.feature.aps.NotificationReceiver;

public class MyNotificationReceiver extends NotificationReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("str", action);
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) { // 开机启动完成后，要做的事情
			Logger.d("ACTION_BOOT_COMPLETED:开机初始化.");
			PushManager.getInstance().initialize(context.getApplicationContext());
		} else if (action.equals("com.raldelia.patient.__CREATE_NOTIFICATION")) {
			System.out
					.println("com.raldelia.patient.__CREATE_NOTIFICATION");
			super.onReceive(context, intent);
		} else if (action.equals("com.raldelia.patient.__CLILK_NOTIFICATION")) {
			Intent openintent = new Intent(context, MainActivity.class);
			// A receiver's context is not an activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK or the platform throws.
			openintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(openintent);
			System.out
					.println("com.raldelia.patient.__CLILK_NOTIFICATION");
		} else {
			super.onReceive(context, intent);
		}
	}

}
