/*
 * Plays the other phone for the tests. The constructor signs an identifier in on AVContext with
 * this object as its Delegate; the callbacks record what arrives as short strings in events and
 * keep the room id. The static helpers drive Robolectric in device order: idle runs the main
 * looper's posted work, open and close walk a screen through its lifecycle, and press, confirm and
 * text act for the user. AVContext returns every result as a main-looper post, so each helper ends
 * with idle before a test looks at the outcome.
 */
package com.tencent.avsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.tencent.av.sdk.AVContext;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The other phone of a call: a second identifier signed in on the audio/video stand-in in this
 * process, driven by a test or the example. It writes down what reaches it.
 */
public class Peer implements AVContext.Delegate {
	/**
	 * The other phone's own context; tests call answer, enterRoom and enableCamera on it directly.
	 */
	public final AVContext context;
	/**
	 * Exact strings in arrival order, such as "invited by patient1 video" or "canceled". Tests
	 * compare whole lists, so recording one more callback changes what those assertions expect.
	 */
	public final List<String> events = new ArrayList<String>();
	/**
	 * Set both when this peer's own invite creates a room and when an invitation arrives; the
	 * test's accepted() passes it to enterRoom.
	 */
	public long roomId;

	public Peer(String identifier) {
		context = new AVContext(RuntimeEnvironment.getApplication(), this);
		// start puts the identifier in AVContext's signed-in map at once, replacing any earlier
		// context under the same name; idle only runs the posted onStartComplete.
		context.start(identifier, "sig");
		idle();
	}

	/** Runs what is due on the main thread, as the phone's own looper would. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens a screen as Android does. Robolectric gives every Activity the application's
	 * ContextImpl; while the screen is created that context's outer context is the screen, as on a
	 * device, so that its receivers are handed the screen (see ShadowReceiverContext); and its
	 * window is shown.
	 */
	public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		// Every screen shares this ContextImpl. Its outer context is therefore the screen only for
		// the span of setup, then it is put back to the application; otherwise receivers
		// registered later would be handed this screen.
		Context base = controller.get().getBaseContext();
		setOuterContext(base, controller.get());
		// setup runs create, start, postCreate, resume and visible; ShadowReceiverContext hands
		// receivers registered during those steps this screen as their context.
		controller.setup();
		setOuterContext(base, RuntimeEnvironment.getApplication());
		// the window manager shows the screen's window, which Robolectric leaves hidden
		ReflectionHelpers.callInstanceMethod(controller.get().getWindow().getDecorView().getViewRootImpl(),
				"dispatchAppVisibility", ClassParameter.from(boolean.class, true));
		// Runs what the screen posted while starting, so the caller sees its first settled state.
		idle();
		return controller;
	}

	/**
	 * Closes a call screen that has finished, in the device's order: it is paused, its result goes
	 * to the screen that opened it, and only then is it stopped and destroyed.
	 */
	public static void close(ActivityController<? extends Activity> screen, Activity opener, Intent screenIntent) {
		screen.pause();
		// RESULT_CANCELED with no data is sent whatever the screen set; the idle after it lets the
		// opener handle the result before the screen is stopped and destroyed.
		shadowOf(opener).receiveResult(screenIntent, Activity.RESULT_CANCELED, null);
		idle();
		screen.stop().destroy();
		idle();
	}

	private static void setOuterContext(Context base, Context outer) {
		// setOuterContext is hidden on ContextImpl, hence reflection; ShadowReceiverContext reads
		// the value back through getOuterContext.
		ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, outer));
	}

	/** The text a screen shows in a TextView. */
	public static String text(Activity screen, int id) {
		// Throws ClassCastException if the id names a view that is not a TextView, and
		// NullPointerException if the screen has no such view.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Presses and lets go of a key on a screen, as the phone hands it the key events. */
	public static void press(Activity screen, int keyCode) {
		// Down and up are both dispatched, since a screen may act on either; idle then runs what
		// the key posted.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	/** Answers the confirm dialog on screen: 确定 or 取消. */
	public static void confirm(boolean sure) {
		// Answers the dialog shown last, so a test must answer one dialog before another opens;
		// with no dialog shown, getLatestAlertDialog gives null and this throws.
		ShadowAlertDialog.getLatestAlertDialog()
				.getButton(sure ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		idle();
	}

	/**
	 * Start, answer completion, room exit and the peer's own camera, switch and output-mode
	 * results are not recorded, so they never appear in events.
	 */
	@Override
	public void onStartComplete(int result) {
	}

	@Override
	public void onRoomCreated(int result, long roomId) {
		this.roomId = roomId;
	}

	@Override
	public void onInviteComplete(int result) {
		// Recorded only when this peer invites someone itself; the result is AV_OK or
		// AV_ERR_PEER_OFFLINE.
		events.add("invite " + result);
	}

	@Override
	public void onInviteReceived(String identifier, long roomId, boolean isVideo) {
		this.roomId = roomId;
		events.add("invited by " + identifier + (isVideo ? " video" : " voice"));
	}

	@Override
	public void onInviteAnswered(boolean accepted) {
		// Reaches this peer only as a room member, that is, after its own invite.
		events.add(accepted ? "accepted" : "refused");
	}

	@Override
	public void onInviteCanceled() {
		// Posted when the inviter leaves the room before this peer has answered.
		events.add("canceled");
	}

	@Override
	public void onAnswerComplete(boolean accepted, String identifier, long roomId) {
	}

	@Override
	public void onRoomJoined(int result) {
		events.add("joined " + result);
	}

	@Override
	public void onRoomExited() {
	}

	@Override
	public void onPeerLeave(String identifier) {
		// Comes through tellPeers when another member leaves a room this peer is in.
		events.add("left " + identifier);
	}

	@Override
	public void onCameraEnabled(int result, boolean enabled) {
	}

	@Override
	public void onCameraSwitched(int result, boolean front) {
	}

	@Override
	public void onPeerCamera(String identifier, boolean open) {
		// Comes from tellPeers when another member calls enableCamera while both are in a room,
		// and from enterRoom for members whose camera is already on.
		events.add("camera " + identifier + " " + open);
	}

	@Override
	public void onPeerMic(String identifier, boolean open) {
		events.add("mic " + identifier + " " + open);
	}

	@Override
	public void onOutputModeChanged(int mode) {
	}
}
