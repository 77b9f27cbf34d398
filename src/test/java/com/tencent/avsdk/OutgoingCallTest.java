/*
 * Drives the outgoing-call screen TestActivity under Robolectric against a Peer: a second
 * identifier signed in on the same in-process AVContext server. Each test signs the caller in
 * through HBuilderInit and lets the main looper run. It then opens TestActivity with the call
 * extras and acts either as the other phone, through Peer.context (answer, enterRoom,
 * enableCamera), or as the user, through clicks, keys and dialogs. AVContext delivers every result
 * as a main-looper post, so each step is followed by idle. Peer.events holds the exact strings the
 * other phone received, so comparing whole lists also proves that no extra event arrived.
 */
package com.tencent.avsdk;

import static com.tencent.avsdk.Peer.confirm;
import static com.tencent.avsdk.Peer.idle;
import static com.tencent.avsdk.Peer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raldelia.pharmacy.R;
import com.tencent.avsdk.activity.AvTestActivity;
import com.tencent.avsdk.activity.HBuilderInit;
import com.tencent.avsdk.activity.TestActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
	/**
	 * The Robolectric application, cast to QavsdkApplication; setUp stores on it the user type and
	 * the other party's name, which the asserted title and prompt reflect.
	 */
	private QavsdkApplication app;

	@Before
	public void setUp() {
		app = (QavsdkApplication) RuntimeEnvironment.getApplication();
		// With type 1 and the name 李, the tests expect the title 李医生;
		// refusedCallShowsToastAndClosesRoom switches to type 2 and expects the suffix 患者 instead.
		app.setUserType(1);
		app.setOtherName("李");
	}

	/**
	 * Opens TestActivity with the self and receiver identifiers and the call kind as extras.
	 * Peer.open ends with idle, so whatever the screen posted while starting, including the
	 * AVContext callbacks of its invite, has run when this returns; that is why tests can check
	 * doctor.events at once.
	 */
	private TestActivity call(String self, String recv, boolean isVideo) {
		Intent intent = new Intent(app, TestActivity.class).putExtra("selfIdentifier", self)
				.putExtra("recvIdentifier", recv).putExtra("isVideo", isVideo);
		return Peer.open(TestActivity.class, intent).get();
	}

	@Test
	public void loginFromPagesThenAcceptedCallOpensCallScreenAndCloses() throws Exception {
		// A 7 by 5 PNG on disk gives the header image a known width to check once it has loaded.
		File picture = File.createTempFile("head", ".png");
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", picture);
		app.setOtherHeadImg(picture.getPath());
		Peer doctor = new Peer("doctor1");
		// idle lets anything the sign-in posted to the main looper run before the call is placed.
		assertTrue(new HBuilderInit(app).login("patient1", "sig"));
		idle();

		TestActivity activity = call("patient1", "doctor1", true);
		// Written by Peer.onInviteReceived, which AVContext.invite posted to the doctor's context;
		// the word video follows the isVideo extra.
		assertEquals(Arrays.asList("invited by patient1 video"), doctor.events);
		assertEquals("李医生", text(activity, R.id.head_title));
		assertEquals("正在等待李医生接受视频聊天...", text(activity, R.id.prompt_txt));
		ImageView head = (ImageView) activity.findViewById(R.id.dc_img);
		// The picture may be decoded off the main thread and posted back, as FinalBitmap.display
		// does. So the loop sleeps and idles up to 200 times at 10 ms each, about 2 s, until the
		// ImageView holds a BitmapDrawable; a width of 7 then shows that it is the file written
		// above.
		for (int i = 0; i < 200 && !(head.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(7, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());

		// Accepting posts onInviteAnswered(true) to every member of the room, and the caller's
		// context is one since invite joined it. After idle, the waiting screen is expected to
		// have started the call screen.
		doctor.context.answer(true);
		idle();
		// getNextStartedActivity hands back the intent once and removes it, so a second call would
		// see the next started screen.
		Intent screen = shadowOf(activity).getNextStartedActivity();
		assertEquals(AvTestActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals("doctor1", screen.getStringExtra("identifier"));
		// Note the lower-case i in selfidentifier, unlike the selfIdentifier extra the waiting
		// screen was given.
		assertEquals("patient1", screen.getStringExtra("selfidentifier"));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

		// Delivers the call screen's result as if it had finished with RESULT_OK. The waiting
		// screen is expected to restore normal audio, finish, and return 结束视频.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
		idle();
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertTrue(activity.isFinishing());
		assertEquals("结束视频", shadowOf(activity).getResultIntent().getStringExtra("result"));
	}

	/** The doctor accepts and joins; the call screen opens as TestActivity opens it. */
	private Intent accepted(TestActivity waiting, Peer doctor) {
		doctor.context.answer(true);
		// Entering puts the doctor among the room's members, so later tellPeers news from either
		// side reaches the other; roomId was set by onInviteReceived.
		doctor.context.enterRoom(doctor.roomId);
		idle();
		return shadowOf(waiting).getNextStartedActivity();
	}

	@Test
	public void videoCallAfterAVoiceCallStartsWithItsCamera() {
		// Both calls go to the same Peer, so doctor.events accumulates across them.
		Peer doctor = new Peer("doctor2");
		new HBuilderInit(app).login("patient2", "sig");
		idle();
		TestActivity voice = call("patient2", "doctor2", false);
		Intent voiceIntent = accepted(voice, doctor);
		// The voice call screen is opened from the intent TestActivity started, hung up through
		// its button and the confirm dialog, then closed in device order.
		ActivityController<AvTestActivity> voiceScreen = Peer.open(AvTestActivity.class, voiceIntent);
		voiceScreen.get().findViewById(R.id.hangup_btn).performClick();
		confirm(true);
		Peer.close(voiceScreen, voice, voiceIntent);
		// After the voice call the camera flag is expected to be off; the video call below checks
		// that it turns on.
		assertFalse(app.getQavsdkControl().getIsEnableCamera());

		TestActivity video = call("patient2", "doctor2", true);
		Intent videoIntent = accepted(video, doctor);
		// The doctor opens his camera before the call screen exists; enableCamera posts the news
		// to the room's other member, the caller's context.
		doctor.context.enableCamera(true);
		ActivityController<AvTestActivity> videoScreen = Peer.open(AvTestActivity.class, videoIntent);
		assertTrue(app.getQavsdkControl().getIsEnableCamera());
		// Child 1 of the video layer is expected to be the local view. AVVideoView.render sets its
		// content description to the identifier whose video it shows, and makes it visible only
		// while that video runs.
		View local = ((ViewGroup) videoScreen.get().findViewById(R.id.av_video_layer_ui)).getChildAt(1);
		assertEquals(View.VISIBLE, local.getVisibility());
		assertEquals("patient2", local.getContentDescription());
		// The doctor's list spans both calls. These checks show that the caller opened its camera
		// while in a room and never sent enableCamera(false) while in one. Leaving a room turns
		// the camera off in AVContext without telling peers.
		assertTrue(doctor.events.contains("camera patient2 true"));
		assertFalse(doctor.events.contains("camera patient2 false"));

		Peer.close(videoScreen, video, videoIntent);
		assertFalse(app.getQavsdkControl().getIsEnableCamera());
	}

	@Test
	public void loginIsRefusedForAnEmptyUser() {
		// AVContext.start refuses an empty identifier at once with AV_ERR_INVALID_ARGUMENT; login
		// is expected to report false.
		assertFalse(new HBuilderInit(app).login("", "sig"));
	}

	@Test
	public void refusedCallShowsToastAndClosesRoom() {
		app.setUserType(2);
		app.setOtherName("张");
		Peer patient = new Peer("patient3");
		new HBuilderInit(app).login("doctor3", "sig");
		idle();
		TestActivity activity = call("doctor3", "patient3", false);
		assertEquals("张患者", text(activity, R.id.head_title));
		assertEquals("正在等待张患者接受语音聊天...", text(activity, R.id.prompt_txt));

		// A refusal reaches the caller as onInviteAnswered(false), posted to every member of the
		// room that invite created.
		patient.context.answer(false);
		idle();
		assertEquals("对方拒绝邀请。", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals("结束语音", shadowOf(activity).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void inviteToSomeoneNotSignedInClosesRoom() {
		new HBuilderInit(app).login("patient4", "sig");
		idle();
		// No Peer signs in this identifier, so AVContext.invite posts
		// onInviteComplete(AV_ERR_PEER_OFFLINE) to the caller. Peer.open's idle has run it by the
		// time call returns.
		TestActivity activity = call("patient4", "nobody-signed-in", true);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelAsksFirstThenClosesRoomAndCancelsInvitation() {
		Peer doctor = new Peer("doctor5");
		new HBuilderInit(app).login("patient5", "sig");
		idle();
		TestActivity activity = call("patient5", "doctor5", false);

		// The first press only shows a confirm dialog; answering no must leave the screen open and
		// send the doctor nothing.
		activity.findViewById(R.id.cancel_btn).performClick();
		confirm(false);
		assertFalse(activity.isFinishing());
		assertEquals(Arrays.asList("invited by patient5 voice"), doctor.events);

		activity.findViewById(R.id.cancel_btn).performClick();
		// A yes is expected to leave the room: AVContext.exitRoom posts onInviteCanceled to the
		// invitee whose invitation is still unanswered, and confirm's idle runs it. No left event
		// appears, because the doctor never joined.
		confirm(true);
		assertEquals(Arrays.asList("invited by patient5 voice", "canceled"), doctor.events);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyAsksBeforeClosingRoomAndCancelingInvitation() {
		Peer doctor = new Peer("doctor7");
		new HBuilderInit(app).login("patient7", "sig");
		idle();
		TestActivity activity = call("patient7", "doctor7", true);
		// The back key goes through the same confirm dialog, and the screen stays open until the
		// dialog is answered.
		Peer.press(activity, KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isFinishing());
		confirm(true);
		assertEquals(Arrays.asList("invited by patient7 video", "canceled"), doctor.events);
		assertTrue(activity.isFinishing());
		assertEquals("结束视频", shadowOf(activity).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void invitesNobodyWithoutNetworkOrWithBadIdentifiers() {
		Peer doctor = new Peer("doctor6");
		new HBuilderInit(app).login("patient6", "sig");
		idle();
		// Three calls that must invite no one: an empty receiver, self and receiver both doctor6,
		// and a call with no active network (the shadow reports null network info).
		call("patient6", "", true);
		call("doctor6", "doctor6", true);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		call("patient6", "doctor6", true);
		// Any invitation reaching doctor6 would add an invited-by entry, so the empty list covers
		// all three calls.
		assertEquals(Collections.emptyList(), doctor.events);
	}
}
