/*
 * Walks one whole call through the real screens and prints each stage as it goes. Only the final
 * result from the waiting screen is asserted.
 */
package com.tencent.avsdk;

import static com.tencent.avsdk.Peer.idle;
import static com.tencent.avsdk.Peer.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.raldelia.pharmacy.R;
import com.tencent.avsdk.activity.AvTestActivity;
import com.tencent.avsdk.activity.HBuilderInit;
import com.tencent.avsdk.activity.MainActivity;
import com.tencent.avsdk.activity.TestActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the app run as its users run it on Robolectric. This class plays the part of the
 * app's HTML5 pages (sign in, choose the other party, place a video call); the doctor's phone is a
 * second identifier on the audio/video stand-in, which accepts, turns its camera on and hangs up.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

	private static String video(View view) {
		// A hidden view prints as 无. A visible one prints its content description, which
		// CallScreenTest shows equals the identifier being rendered.
		return view.getVisibility() == View.VISIBLE ? view.getContentDescription().toString() : "无";
	}

	@Test
	public void patientCallsDoctorByVideo() {
		MainActivity main = Peer.open(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		System.out.println("启动: " + shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		QavsdkApplication app = (QavsdkApplication) RuntimeEnvironment.getApplication();
		Peer doctor = new Peer("doctor1");
		System.out.println("登录 patient1: " + new HBuilderInit(main).login("patient1", "usersig"));
		idle();
		// 1 marks the other party as a doctor; CallScreenTest shows the name 李 then titled 李医生.
		app.setUserType(1);
		app.setOtherName("李");
		Intent call = new Intent(main, TestActivity.class).putExtra("selfIdentifier", "patient1")
				.putExtra("recvIdentifier", "doctor1").putExtra("isVideo", true);
		TestActivity waiting = Peer.open(TestActivity.class, call).get();
		System.out.println("等待界面: " + text(waiting, R.id.head_title) + " / " + text(waiting, R.id.prompt_txt));

		doctor.context.answer(true);
		idle();
		// The accepted answer makes the waiting screen start the call screen. Robolectric only
		// records started activities, so the test opens it from the recorded intent.
		Intent screenIntent = shadowOf(waiting).getNextStartedActivity();
		ActivityController<AvTestActivity> screen = Peer.open(AvTestActivity.class, screenIntent);
		doctor.context.enterRoom(doctor.roomId);
		doctor.context.enableCamera(true);
		// Five seconds of main-looper time let the call timer advance before the title and timer
		// are printed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ViewGroup videos = (ViewGroup) screen.get().findViewById(R.id.av_video_layer_ui);
		System.out.println("通话界面: " + text(screen.get(), R.id.head_title) + " " + text(screen.get(), R.id.title_chronometer)
				+ ", 对方视频: " + video(videos.getChildAt(0)) + ", 自己视频: " + video(videos.getChildAt(1)));

		doctor.context.exitRoom();
		idle();
		System.out.println("医生挂断, 通话界面关闭: " + screen.get().isFinishing());
		// Closing the call screen must bring its result back to the waiting screen, whose own
		// result must then be 结束视频.
		Peer.close(screen, waiting, screenIntent);
		String result = shadowOf(waiting).getResultIntent().getStringExtra("result");
		System.out.println("结果: " + result);
		assertEquals("结束视频", result);
	}
}
