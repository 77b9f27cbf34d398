/*
 * Checks the call screen against this app's QavsdkControl and a doctor Peer. It covers voice and
 * video layouts, the timer, mute and hands-free as seen in AudioManager, and hang-up and back-key
 * confirmation. It also covers the peer leaving, camera state, rotation from the accelerometer and
 * network changes reaching the SDK. Every test logs in as patient9 with the other party set as
 * doctor 李, and inCall builds an accepted, joined call before the screen opens.
 */
package com.tencent.avsdk;

import static com.tencent.avsdk.Peer.confirm;
import static com.tencent.avsdk.Peer.idle;
import static com.tencent.avsdk.Peer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.raldelia.pharmacy.R;
import com.tencent.avsdk.activity.AvTestActivity;
import com.tencent.avsdk.activity.HBuilderInit;
import com.tencent.avsdk.control.QavsdkControl;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
	private QavsdkApplication app;
	private QavsdkControl control;
	private AudioManager audio;
	private Peer doctor;

	@Before
	public void setUp() {
		app = (QavsdkApplication) RuntimeEnvironment.getApplication();
		app.setUserType(1);
		app.setOtherName("李");
		control = app.getQavsdkControl();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The start result must arrive before any invite, because control.invite returns
		// AV_ERR_INVALID_ARGUMENT until onStartComplete reports AV_OK.
		new HBuilderInit(app).login("patient9", "sig");
		idle();
		doctor = new Peer("doctor9");
	}

	/** A call that the doctor accepted and joined; the call screen opens as TestActivity opens it. */
	private ActivityController<AvTestActivity> inCall(boolean isVideo) {
		// Follows a real call's order: invite, the doctor answers and enters its room, then the
		// screen opens with the identifier and selfidentifier extras that the waiting screen puts
		// in its intent.
		control.invite("doctor9", isVideo);
		idle();
		doctor.context.answer(true);
		doctor.context.enterRoom(doctor.roomId);
		idle();
		return open();
	}

	private ActivityController<AvTestActivity> open() {
		return Peer.open(AvTestActivity.class, new Intent(app, AvTestActivity.class)
				.putExtra("identifier", "doctor9").putExtra("selfidentifier", "patient9"));
	}

	private View video(AvTestActivity activity, int index) {
		// Index 0 is the remote view and 1 the local one, in the order QavsdkControl.onCreate adds
		// them.
		return ((ViewGroup) activity.findViewById(R.id.av_video_layer_ui)).getChildAt(index);
	}

	@Test
	public void voiceCallTimerMuteHandsFreeAndHangUp() {
		AvTestActivity activity = inCall(false).get();
		assertEquals("李医生", text(activity, R.id.head_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.voice_btns).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.av_video_layer_ui).getVisibility());
		// The timer already reads one second once the screen is open; three more seconds of looper
		// time make it 00:00:04.
		assertEquals("00:00:01", text(activity, R.id.chronometer));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("00:00:04", text(activity, R.id.chronometer));

		assertEquals("静音", text(activity, R.id.mute_btn_txt));
		assertFalse(audio.isMicrophoneMute());
		activity.findViewById(R.id.mute_btn).performClick();
		idle();
		assertEquals("关闭静音", text(activity, R.id.mute_btn_txt));
		assertTrue(audio.isMicrophoneMute());
		// After one mute, the doctor's events must hold both a mic-on and a mic-off entry for
		// patient9.
		assertTrue(doctor.events.containsAll(Arrays.asList("mic patient9 true", "mic patient9 false")));
		activity.findViewById(R.id.mute_btn).performClick();
		assertEquals("静音", text(activity, R.id.mute_btn_txt));

		assertEquals("免提", text(activity, R.id.handsfree_btn_txt));
		activity.findViewById(R.id.handsfree_btn).performClick();
		idle();
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals("切换到听筒", text(activity, R.id.handsfree_btn_txt));
		activity.findViewById(R.id.handsfree_btn).performClick();
		idle();
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals("免提", text(activity, R.id.handsfree_btn_txt));

		activity.findViewById(R.id.hangup_btn).performClick();
		// Cancelling the dialog must leave the screen open; only a confirmed second attempt
		// finishes it.
		confirm(false);
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.hangup_btn).performClick();
		confirm(true);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onlyTheBackKeyAsksBeforeEndingTheCall() {
		AvTestActivity activity = inCall(true).get();
		// Keys other than back must not raise a dialog.
		Peer.press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Peer.press(activity, KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isFinishing());
		confirm(true);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void peerLeavingEndsTheCall() {
		AvTestActivity activity = inCall(false).get();
		doctor.context.exitRoom();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void videoCallCameraAndPeerVideo() {
		control.invite("doctor9", true);
		idle();
		doctor.context.answer(true);
		doctor.context.enterRoom(doctor.roomId);
		doctor.context.enableCamera(true);
		idle();
		ActivityController<AvTestActivity> screen = open();
		AvTestActivity activity = screen.get();

		// onCreate and ACTION_SURFACE_CREATED both toggle: the second finds the first pending
		assertTrue(control.getIsEnableCamera());
		// Exactly one camera-on event at the doctor shows that the second toggle was refused
		// rather than sent again.
		assertEquals(1, Collections.frequency(doctor.events, "camera patient9 true"));
		assertTrue(control.getIsFrontCamera());
		// A video call switches audio to the speaker.
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_chronometer).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.voice_btns).getVisibility());
		View remote = video(activity, 0);
		View local = video(activity, 1);
		assertEquals(View.VISIBLE, local.getVisibility());
		assertEquals("patient9", local.getContentDescription());
		// the doctor's camera came on before the screen opened
		assertEquals(View.VISIBLE, remote.getVisibility());
		assertEquals("doctor9", remote.getContentDescription());

		doctor.context.enableCamera(false);
		idle();
		// The doctor's camera going off makes the remote view INVISIBLE, not GONE, so it keeps its
		// place in the layer.
		assertEquals(View.INVISIBLE, remote.getVisibility());

		// Tearing the screen down must turn the camera off through the SDK, as seen in both the
		// control and the doctor's events.
		screen.pause().stop().destroy();
		idle();
		assertFalse(control.getIsEnableCamera());
		assertTrue(doctor.events.contains("camera patient9 false"));
	}

	private void turn(SensorManager sensors, int degrees) {
		// Builds a gravity vector for a device turned by degrees. Example: 0 gives x 0, y 9.8, and
		// 90 gives x -9.8, y 0.
		double angle = Math.toRadians(90 - degrees);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {(float) (-9.8 * Math.cos(angle)), (float) (9.8 * Math.sin(angle)), 0})
				.build());
	}

	@Test
	public void turningTheDeviceRotatesTheVideo() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<AvTestActivity> phone = inCall(true);
		View local = video(phone.get(), 1);
		// On a phone the local view snaps to the nearest quarter turn: 105 still reads 90, 200
		// gives 180, 260 gives 270 and 330 wraps to 0.
		turn(sensors, 90);
		assertEquals(90f, local.getRotation(), 0);
		turn(sensors, 105);
		assertEquals(90f, local.getRotation(), 0);
		turn(sensors, 200);
		assertEquals(180f, local.getRotation(), 0);
		turn(sensors, 260);
		assertEquals(270f, local.getRotation(), 0);
		turn(sensors, 330);
		assertEquals(0f, local.getRotation(), 0);
		phone.pause();

		// With the large qualifier the same turns read a quarter less: 90 gives 0 and 180 gives
		// 90.
		RuntimeEnvironment.setQualifiers("+large");
		AvTestActivity tablet = open().get();
		turn(sensors, 90);
		assertEquals(0f, video(tablet, 1).getRotation(), 0);
		turn(sensors, 180);
		assertEquals(90f, video(tablet, 1).getRotation(), 0);
	}

	@Test
	public void networkChangeReachesTheSdk() {
		inCall(false);
		// The SDK's net type must match Util.getNetWorkType at call start and again after a
		// CONNECTIVITY_ACTION for a connected Wi-Fi network. The earlier value must differ, so the
		// broadcast really changed it.
		assertEquals(Util.getNetWorkType(app), control.getAVContext().getNetType());
		int before = control.getAVContext().getNetType();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(Util.getNetWorkType(app), control.getAVContext().getNetType());
		assertTrue(before != control.getAVContext().getNetType());
	}
}
