/*
 * Checks the doctor's side of an incoming call on WaitingActivity: patient8 invites doctor8. The
 * tests cover the caller and call type shown, answering, refusing by button or back key, and
 * closing when the caller gives up. setUp logs in as doctor8 with user type 2 and name 张, and
 * patient.events is compared as the record of what reached the caller.
 */
package com.tencent.avsdk;

import static com.tencent.avsdk.Peer.confirm;
import static com.tencent.avsdk.Peer.idle;
import static com.tencent.avsdk.Peer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.raldelia.pharmacy.R;
import com.tencent.avsdk.activity.AvTestActivity;
import com.tencent.avsdk.activity.HBuilderInit;
import com.tencent.avsdk.activity.WaitingActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
	private QavsdkApplication app;
	private Peer patient;

	@Before
	public void setUp() {
		app = (QavsdkApplication) RuntimeEnvironment.getApplication();
		app.setUserType(2);
		app.setOtherName("张");
		new HBuilderInit(app).login("doctor8", "sig");
		idle();
		patient = new Peer("patient8");
	}

	private WaitingActivity invited(boolean isVideo) {
		patient.context.invite("doctor8", isVideo);
		idle();
		// The screen is opened by hand with only isVideo, the extra that MainActivityTest shows on
		// the waiting intent.
		return Peer.open(WaitingActivity.class, new Intent(app, WaitingActivity.class).putExtra("isVideo", isVideo)).get();
	}

	@Test
	public void answerJoinsRoomOpensCallScreenAndClosesAfterIt() {
		WaitingActivity activity = invited(true);
		assertEquals("张患者", text(activity, R.id.head_title));
		assertEquals("患者张邀请您进行视频聊天", text(activity, R.id.tips_txt));

		activity.findViewById(R.id.answer_btn).performClick();
		idle();
		// Answering must reach the caller as accepted, right after its own invite result of 0.
		assertEquals(Arrays.asList("invite 0", "accepted"), patient.events);
		Intent screen = shadowOf(activity).getNextStartedActivity();
		assertEquals(AvTestActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals("patient8", screen.getStringExtra("identifier"));
		assertEquals("doctor8", screen.getStringExtra("selfidentifier"));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Audio is in communication mode while the call screen runs and back to normal once its
		// result comes in.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

		// The call screen's result is delivered by hand. It must make doctor8 leave the room,
		// finish the waiting screen and return 结束视频.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
		idle();
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertEquals(Arrays.asList("invite 0", "accepted", "left doctor8"), patient.events);
		assertTrue(activity.isFinishing());
		assertEquals("结束视频", shadowOf(activity).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void refuseAsksFirstThenRefuses() {
		WaitingActivity activity = invited(false);
		assertEquals("患者张邀请您进行语音通话", text(activity, R.id.tips_txt));

		activity.findViewById(R.id.refuse_btn).performClick();
		// Cancelling sends nothing to the caller; the final events show only the confirmed
		// refusal.
		confirm(false);
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.refuse_btn).performClick();
		confirm(true);
		assertEquals(Arrays.asList("invite 0", "refused"), patient.events);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyAsksBeforeRefusing() {
		WaitingActivity activity = invited(true);
		Peer.press(activity, KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isFinishing());
		confirm(true);
		assertEquals(Arrays.asList("invite 0", "refused"), patient.events);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void inviterGivingUpClosesTheScreen() {
		WaitingActivity activity = invited(true);
		// The caller leaving its room before an answer must close the waiting screen.
		patient.context.exitRoom();
		idle();
		assertTrue(activity.isFinishing());
	}
}
