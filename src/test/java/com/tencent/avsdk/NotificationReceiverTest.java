/*
 * Checks the app's broadcast receivers: boot starts the push client, a notification click opens
 * MainActivity in a new task, and other actions are logged under the NotificationReceiver tag.
 */
package com.tencent.avsdk;

import static com.tencent.avsdk.Peer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.tencent.avsdk.activity.MainActivity;
import com.tencent.avsdk.activity.MyNotificationReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

	@Test
	public void bootStartsPushClickOpensAppOthersGoToRuntime() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertTrue(PushManager.getInstance().isInitialized());

		app.sendBroadcast(new Intent("com.raldelia.patient.__CLILK_NOTIFICATION"));
		idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The start comes from a non-activity context, which Android allows only with
		// FLAG_ACTIVITY_NEW_TASK.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		app.sendBroadcast(new Intent("com.raldelia.patient.__CREATE_NOTIFICATION"));
		idle();
		// Called directly, so an arbitrary action reaches the receiver without any manifest
		// filter.
		new MyNotificationReceiver().onReceive(app, new Intent("other"));
		List<String> runtime = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NotificationReceiver")) {
			runtime.add(item.msg);
		}
		// Exactly these two are logged, in order; the boot and click actions are not.
		assertEquals(List.of("com.raldelia.patient.__CREATE_NOTIFICATION", "other"), runtime);
	}
}
