/*
 * Checks the launcher screen: its background, that it starts the SDK_Runtime activity and finishes
 * itself on a later resume, and that an incoming invite opens WaitingActivity with isVideo.
 */
package com.tencent.avsdk;

import static com.tencent.avsdk.Peer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.HBuilder.integrate.SDK_Runtime;
import com.tencent.avsdk.activity.HBuilderInit;
import com.tencent.avsdk.activity.MainActivity;
import com.tencent.avsdk.activity.WaitingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsMainLayoutOpensRuntimeAndFinishesOnSecondResume() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The content view's first child carries the layout's solid background colour.
		assertEquals(0xFF263238, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
		Intent runtime = shadowOf(activity).getNextStartedActivity();
		assertEquals(SDK_Runtime.class.getName(), runtime.getComponent().getClassName());
		assertFalse(activity.isFinishing());

		// The resume inside setup must not finish the screen; a second one after pause must.
		controller.pause().resume();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void invitationOpensWaitingScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The runtime start intent is taken off first, so the next one read is the waiting
		// screen's.
		shadowOf(activity).getNextStartedActivity();
		new HBuilderInit(RuntimeEnvironment.getApplication()).login("doctor7", "sig");
		idle();
		new Peer("patient7").context.invite("doctor7", true);
		idle();

		Intent waiting = shadowOf(activity).getNextStartedActivity();
		assertEquals(WaitingActivity.class.getName(), waiting.getComponent().getClassName());
		// The invite was for video, so isVideo must arrive as true; false is returned only if the
		// extra is absent.
		assertTrue(waiting.getBooleanExtra("isVideo", false));
	}
}
