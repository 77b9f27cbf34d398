/*
 * Runs one audio or video call screen on top of the shared QavsdkControl held by the application.
 * onCreate registers the broadcast receivers and reads the peer and self identifiers from the
 * launching intent. It shows the peer's name and head image, then starts the camera, speaker and
 * microphone for video, or only the microphone for voice. Call state arrives afterwards as SDK
 * broadcasts: they update local and remote video flags and close the screen when the peer leaves.
 * Lifecycle callbacks forward resume, pause and destroy to the control and switch the orientation
 * listener on and off; the listener maps device tilt to one of four video rotations.
 */
package com.tencent.avsdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelia.pharmacy.R;
import com.tencent.av.sdk.AVAudioCtrl;
import com.tencent.av.utils.PhoneStatusTools;
import com.tencent.avsdk.QavsdkApplication;
import com.tencent.avsdk.Util;
import com.tencent.avsdk.control.QavsdkControl;
import com.tencent.avsdk.utils.DialogUtils;
import com.tencent.avsdk.widget.CircleImageView;

import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

public class AvTestActivity extends Activity implements View.OnClickListener {

	private LinearLayout mTuidanBackBtn;
	private LinearLayout mHangUpBtn;
	private LinearLayout mHandsfreeBtn;
	private LinearLayout mMuteBtn;
	private Chronometer mChronometer;
	private Chronometer mTitleChronometer;
	private CircleImageView mHeadImg;
	private TextView mHeadTitle;
	private FinalBitmap finalBitmap;

	/**
	 * Peer identifier, read from the "identifier" extra and passed to every remote-video update.
	 */
	private String mRecvIdentifier = "";
	/**
	 * Own identifier, read from the "selfidentifier" extra and registered with the control before
	 * local or remote video flags change.
	 */
	private String mSelfIdentifier = "";
	/**
	 * Last camera on/off result, set either by toggleEnableCamera or by the
	 * ACTION_ENABLE_CAMERA_COMPLETE extra; zero means success.
	 */
	private int mOnOffCameraErrorCode = 0;
	private int mSwitchCameraErrorCode = 0;
	/**
	 * True between onPause and onResume; a camera-enable completion that arrives while paused is
	 * not applied to local video.
	 */
	private boolean mIsPaused = false;
	private boolean peerCameraOpend = false;
	private boolean peerMicOpend = false;
	private OrientationEventListener mOrientationEventListener = null;

	/**
	 * Elapsed call time in seconds; it is reset in onCreate, incremented once per chronometer tick
	 * and rendered by formatMiss.
	 */
	private int miss = 0;
	/**
	 * Wanted microphone state; it starts true and the mute button inverts it before applying it.
	 */
	private boolean isOpenMicrophone = true;

	private QavsdkControl mQavsdkControl;

	/**
	 * On every connectivity change, it pushes the current network type from Util.getNetWorkType
	 * into the control.
	 */
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			NetworkInfo mobNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			int iNetType = Util.getNetWorkType(AvTestActivity.this);
			mQavsdkControl.setNetType(iNetType);

			// devices without a mobile or wifi radio return null here
			if ((mobNetInfo == null || !mobNetInfo.isConnected())
					&& (wifiNetInfo == null || !wifiNetInfo.isConnected())) {

			}
		}
	};

	Timer timer = new Timer();
	TimerTask task = new TimerTask() {
		public void run() {
			runOnUiThread(new Runnable() { // UI thread
				@Override
				public void run() {
				}
			});
		}
	};
	/**
	 * Dispatches the SDK call-state actions; only the actions added to the filter in onCreate are
	 * delivered here.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing action is dropped before the equals comparisons, which would otherwise
			// throw on null.
			if (TextUtils.isEmpty(action)) {
				return;
			}
			// Once the video surface exists, video calls toggle the camera; a non-zero result
			// clears the control's in-on-off-camera flag.
			if (action.equals("com.tencent.avsdk.ACTION_SURFACE_CREATED")) {
				if (mQavsdkControl.isVideo()) {
					boolean isEnableCamera = mQavsdkControl
							.getIsEnableCamera();
					mOnOffCameraErrorCode = mQavsdkControl.toggleEnableCamera();
					if (mOnOffCameraErrorCode != 0) {
						mQavsdkControl.setIsInOnOffCamera(false);
					}
				}
				Log.i("test", "11");
			} else if (action.equals("com.tencent.avsdk.ACTION_ENABLE_CAMERA_COMPLETE")) {
				// Both extras fall back to defaults when absent: the error code to 0 and the
				// enable flag to false.
				mOnOffCameraErrorCode = intent.getIntExtra(
						"av_error_result", 0);
				boolean isEnableCam = intent.getBooleanExtra(
						"isEnable", false);
				// Local video is marked on or off only when the enable succeeded and the screen is
				// not paused.
				if (mOnOffCameraErrorCode == 0) {
					if (!mIsPaused) {
						mQavsdkControl.setSelfId(mSelfIdentifier);
						mQavsdkControl.setLocalHasVideo(isEnableCam,
								mSelfIdentifier);
					}
				} else {
					/* 开启摄像头失败 */
					System.out.println("//开启摄像头失败" );
				}
				Log.i("test", "12");
			} else if (action.equals("com.tencent.avsdk.ACTION_SWITCH_CAMERA_COMPLETE")) {
				// The switch result is kept in mSwitchCameraErrorCode, defaulting to 0 when the
				// extra is missing.
				mSwitchCameraErrorCode = intent.getIntExtra(
						"av_error_result", 0);
				boolean isFrontCamera = intent.getBooleanExtra(
						"isFront", false);
				Log.i("test", "13");
			} else if (action.equals("com.tencent.avsdk.ACTION_OUTPUT_MODE_CHANGE")) {
				/* 扬声器/耳机/听筒切换 */
				updateHandfreeButton();
				Log.i("test", "14");
			} else if (action.equals("com.tencent.avsdk.ACTION_PEER_LEAVE")) {
				Log.i("test", "15");
				// The peer leaving ends this screen, which runs the teardown in onDestroy.
				finish();
			} else if (action.equals("com.tencent.avsdk.ACTION_PEER_CAMERA_OPEN")) {
				// The self id is set before the remote video flag; peerCameraOpend is tracked only
				// for video calls.
				mQavsdkControl.setSelfId(mSelfIdentifier);
				mQavsdkControl.setRemoteHasVideo(true, mRecvIdentifier);
				if (mQavsdkControl.isVideo()) {
					peerCameraOpend = true;
				}
				// Peer-state events are removed as sticky broadcasts after handling, so a later
				// registration does not replay a stale state.
				removeStickyBroadcast(intent);
				Log.i("test", "16");
			} else if (action.equals("com.tencent.avsdk.ACTION_PEER_CAMERA_CLOSE")) {
				mQavsdkControl.setRemoteHasVideo(false, mRecvIdentifier);
				if (mQavsdkControl.isVideo()) {
					peerCameraOpend = false;
				}
				removeStickyBroadcast(intent);
				Log.i("test", "17");
			} else if (action.equals("com.tencent.avsdk.ACTION_PEER_MIC_OPEN")) {
				peerMicOpend = true;
				removeStickyBroadcast(intent);
				Log.i("test", "18");
			} else if (action.equals("com.tencent.avsdk.ACTION_PEER_MIC_CLOSE")) {
				peerMicOpend = false;
				removeStickyBroadcast(intent);
				Log.i("test", "19");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.av_test_activity);

		/** 注册广播 */
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tencent.avsdk.ACTION_SURFACE_CREATED");
		intentFilter.addAction("com.tencent.avsdk.ACTION_ENABLE_CAMERA_COMPLETE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_SWITCH_CAMERA_COMPLETE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_OUTPUT_MODE_CHANGE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_PEER_LEAVE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_PEER_CAMERA_OPEN");
		intentFilter.addAction("com.tencent.avsdk.ACTION_PEER_CAMERA_CLOSE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_PEER_MIC_OPEN");
		intentFilter.addAction("com.tencent.avsdk.ACTION_PEER_MIC_CLOSE");
		// The receiver is registered before the control and camera are started below, so
		// completion broadcasts sent during that setup can be delivered.
		registerReceiver(mBroadcastReceiver, intentFilter);

		IntentFilter connFilter = new IntentFilter();
		connFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(connectionReceiver, connFilter);

		mHeadTitle = (TextView) findViewById(R.id.head_title);
		mHeadImg = (CircleImageView) findViewById(R.id.dc_img);
		mTuidanBackBtn = (LinearLayout) findViewById(R.id.tuidan_back_btn);
		mHangUpBtn = (LinearLayout) findViewById(R.id.hangup_btn);
		mHandsfreeBtn = (LinearLayout) findViewById(R.id.handsfree_btn);
		mMuteBtn = (LinearLayout) findViewById(R.id.mute_btn);
		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		mTitleChronometer = (Chronometer) findViewById(R.id.title_chronometer);
		mHangUpBtn.setOnClickListener(this);
		mHandsfreeBtn.setOnClickListener(this);
		mMuteBtn.setOnClickListener(this);
		mTuidanBackBtn.setOnClickListener(this);

		mQavsdkControl = ((QavsdkApplication) getApplication())
				.getQavsdkControl();
		mQavsdkControl.setNetType(Util.getNetWorkType(this));
		// The launching intent must carry extras; getExtras() returns null otherwise and this line
		// throws.
		mRecvIdentifier = getIntent().getExtras().getString(
				"identifier");
		mSelfIdentifier = getIntent().getExtras().getString(
				"selfidentifier");

		finalBitmap = FinalBitmap.create(AvTestActivity.this);
		// A downloaded bitmap is applied only to ImageView targets; a failed load leaves the view
		// as it was.
		Displayer displayer = new Displayer() {

			@Override
			public void loadFailDisplay(View view, Bitmap failBitmap) {

			}

			@Override
			public void loadCompletedisplay(View view, Bitmap downloadedBitmap,
					BitmapDisplayConfig config) {
				if (view instanceof ImageView) {
					((ImageView) view).setImageBitmap(downloadedBitmap);
				}
			}
		};

		finalBitmap.configDisplayer(displayer);

		// User type 1 shows the peer name with a doctor suffix and type 2 with a patient suffix;
		// any other value leaves the title and image untouched.
		switch (((QavsdkApplication) getApplication()).getUserType()) {
		case 1:
			mHeadTitle.setText(((QavsdkApplication) getApplication())
					.getOtherName() + "医生");
			finalBitmap.display(mHeadImg, ((QavsdkApplication) getApplication())
					.getOtherHeadImg());
			break;
		case 2:
			mHeadTitle.setText(((QavsdkApplication) getApplication())
					.getOtherName() + "患者");
			finalBitmap.display(mHeadImg, ((QavsdkApplication) getApplication())
					.getOtherHeadImg());
			break;
		default:
			break;
		}

		miss = 0;
		// The listener is only created here; it is enabled in onResume and disabled in onPause.
		registerOrientationListener();

		// Without an AV context there is no session, so the screen closes without starting any
		// media.
		if (mQavsdkControl.getAVContext() == null) {
			finish();
		} else {
			mQavsdkControl.onCreate(getApplication(),
					findViewById(android.R.id.content));
			isOpenMicrophone = true;
			// The video path applies the speaker setting, then microphone, camera and front
			// camera, shows the video layer and counts time in the title chronometer.
			if (mQavsdkControl.isVideo()) {
				openHandsFree();
				openMicrophone(isOpenMicrophone);
				openCamera();
				openFontCamera();
				findViewById(R.id.av_video_layer_ui).setVisibility(View.VISIBLE);
				findViewById(R.id.voice_btns).setVisibility(View.GONE);
				mTitleChronometer.setVisibility(View.VISIBLE);
				mTitleChronometer
						.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
							@Override
							public void onChronometerTick(Chronometer chronometer) {
								// Each tick adds one second; for example, 3725 ticks are shown as
								// "01:02:05".
								miss++;
								mTitleChronometer.setText(formatMiss(miss));
							}
						});
				mTitleChronometer.start();
			} else {
				// The voice path enables only the microphone, shows the voice buttons and counts
				// time in the body chronometer.
				openMicrophone(isOpenMicrophone);
				findViewById(R.id.av_video_layer_ui).setVisibility(View.GONE);
				findViewById(R.id.voice_btns).setVisibility(View.VISIBLE);
				updateHandfreeButton();
				mTitleChronometer.setVisibility(View.GONE);
				mChronometer
						.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
							@Override
							public void onChronometerTick(Chronometer chronometer) {
								miss++;
								mChronometer.setText(formatMiss(miss));
							}
						});
				mChronometer.start();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mIsPaused = false;
		mQavsdkControl.onResume();

		startOrientationListener();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mIsPaused = true;
		mQavsdkControl.onPause();

		stopOrientationListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Null checks plus clearing the fields make each unregister run at most once.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		if (connectionReceiver != null) {
			unregisterReceiver(connectionReceiver);
			connectionReceiver = null;
		}
		if (timer != null) {
			task.cancel();
			timer.cancel();
			task = null;
			timer = null;
		}

		// The camera is toggled before the control is destroyed; the field is then cleared, so the
		// orientation listener's null checks skip any rotation after this point.
		mQavsdkControl.toggleEnableCamera();
		mQavsdkControl.onDestroy();

		mQavsdkControl = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is intercepted; returning true consumes it so the screen closes only
		// through the confirm dialog.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		DialogUtils.createMsgDialog(this, "提示",
				"您确认要结束本次" + (mQavsdkControl.isVideo() ? "视频？" : "语音？"),
				new DialogUtils.OnSureListener() {
					@Override
					public void onSure(Dialog dialog) {
						finish();
						dialog.dismiss();
					}
				}).show();
		return true;
	}

	/**
	 * 
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// Buttons are matched by view identity against the fields bound in onCreate.
		if (v == mTuidanBackBtn) {
			DialogUtils.createMsgDialog(this, "提示",
					"您确认要退单？确定后将结束本次"
							+ (mQavsdkControl.isVideo() ? "视频" : "语音"),
					new DialogUtils.OnSureListener() {
						@Override
						public void onSure(Dialog dialog) {
							finish();
							dialog.dismiss();
						}
					}).show();
		} else if (v == mHangUpBtn) {
			DialogUtils.createMsgDialog(this,
					"提示",
					"您确认要结束本次"
							+ (mQavsdkControl.isVideo() ? "视频？" : "语音？"),
					new DialogUtils.OnSureListener() {
						@Override
						public void onSure(Dialog dialog) {
							finish();
							dialog.dismiss();
						}
					}).show();
		} else if (v == mHandsfreeBtn) {
			openHandsFree();
		} else if (v == mMuteBtn) {
			isOpenMicrophone = !isOpenMicrophone;
			openMicrophone(isOpenMicrophone);
		}
	}

	/** 此处可以调用setAudioOutputMode接口设置主播放声音通路为听筒还是扬声器，说明使用什么设备进行播放 */
	private void openHandsFree() {
		// Video calls switch to the speaker only when handsfree is checked and never select the
		// headset; voice calls choose speaker or headset from that flag.
		if (mQavsdkControl.isVideo()) {
			if (mQavsdkControl.getHandfreeChecked()) {
				mQavsdkControl.getAVContext().getAudioCtrl()
						.setAudioOutputMode(AVAudioCtrl.OUTPUT_MODE_SPEAKER);
			}
		} else {
			mQavsdkControl
					.getAVContext()
					.getAudioCtrl()
					.setAudioOutputMode(
							(mQavsdkControl.getHandfreeChecked() ? AVAudioCtrl.OUTPUT_MODE_SPEAKER
									: AVAudioCtrl.OUTPUT_MODE_HEADSET));
		}
	}

	private void openMicrophone(boolean needOpen) {
		// Applies the microphone state, then sets the mute button label to the action the next tap
		// will perform.
		AVAudioCtrl audioCtrl = mQavsdkControl.getAVContext().getAudioCtrl();
		audioCtrl.enableMic(needOpen);
		TextView txt = (TextView) findViewById(R.id.mute_btn_txt);
		if (needOpen) {
			txt.setText("静音");
		} else {
			txt.setText("关闭静音");
		}
	}

	private void openCamera() {
		// This is a toggle, so the resulting camera state depends on the current one; onCreate
		// calls it once for video calls.
		mOnOffCameraErrorCode = mQavsdkControl.toggleEnableCamera();
		if (mOnOffCameraErrorCode != 0) {
			mQavsdkControl.setIsInOnOffCamera(false);
		}
	}

	private void openFontCamera() {
		// The switch is made only when the front camera is not already active, because
		// toggleSwitchCamera flips between cameras.
		boolean isFrontCamera = mQavsdkControl.getIsFrontCamera();
		if (!isFrontCamera) {
			mSwitchCameraErrorCode = mQavsdkControl.toggleSwitchCamera();
			if (mSwitchCameraErrorCode != 0) {
				mQavsdkControl.setIsInSwitchCamera(false);
			}
		}
	}

	private void updateHandfreeButton() {
		TextView txt = (TextView) findViewById(R.id.handsfree_btn_txt);
		// The handsfree label follows the control's handsfree flag, so call it after that flag
		// changes.
		if (mQavsdkControl.getHandfreeChecked()) {
			txt.setText("免提");
		} else {
			txt.setText(R.string.audio_switch_to_headset_mode_acc_txt);
		}
	}

	/**
	 * Converts seconds to hh:mm:ss, zero-padding each part to two digits; for 3725: 3725/3600=1
	 * gives "01", 3725%3600/60=2 gives "02", 3725%60=5 gives "05". Hours past 99 take more digits.
	 */
	private String formatMiss(int value) {

		String hh = null;
		if (value / 3600 > 9)
			hh = value / 3600 + "";
		else
			hh = "0" + value / 3600;

		String mm = null;
		if (value % 3600 / 60 > 9)
			mm = value % 3600 / 60 + "";
		else
			mm = "0" + value % 3600 / 60;

		String ss = null;
		if (value % 3600 % 60 > 9)
			ss = value % 3600 % 60 + "";
		else
			ss = "0" + value % 3600 % 60;

		String info = hh + ":" + mm + ":" + ss;

		return info;
	}

	/**
	 * 重力感应，旋转视频显示
	 * 
	 */

	void registerOrientationListener() {
		// Created at most once and reused across every resume and pause.
		if (mOrientationEventListener == null) {
			mOrientationEventListener = new VideoOrientationEventListener(
					super.getApplicationContext(), SensorManager.SENSOR_DELAY_UI);
		}
	}

	void startOrientationListener() {
		if (mOrientationEventListener != null) {
			mOrientationEventListener.enable();
		}
	}

	void stopOrientationListener() {
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
	}

	class VideoOrientationEventListener extends OrientationEventListener {
		boolean mbIsTablet = false;
		/**
		 * Starts below zero as a sentinel; the first known reading resets it to 0 before
		 * comparing.
		 */
		int mLastOrientation = -25;

		public VideoOrientationEventListener(Context context, int rate) {
			super(context, rate);
			mbIsTablet = PhoneStatusTools.isTablet(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// An unknown orientation (device flat) is stored, so the next known reading is
			// compared against 0.
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
				mLastOrientation = orientation;
				return;
			}

			if (mLastOrientation < 0)
				mLastOrientation = 0;
			// Only moves of at least 20 degrees are processed: from 0, a reading of 15 is ignored
			// and a reading of 20 is handled.
			if (orientation - mLastOrientation >= 20 || orientation - mLastOrientation <= -20) {
				int angle = orientation;
				// tablets report orientation rotated by 90 degrees
				if (mbIsTablet) {
					// Tablet readings are shifted by -90 with wraparound: 30 becomes -60, then
					// 300, which falls into the 270 bucket.
					angle = orientation - 90;
					if (angle < 0)
						angle = angle + 360;
				}
				// The stored angle is the adjusted one, so on tablets the next 20-degree
				// comparison uses the shifted value.
				mLastOrientation = angle;

				// Buckets: 315–359 and 0–44 map to 0, 45–134 to 90, 135–224 to 180, and 225–314 to
				// 270.
				if (angle > 314 || angle < 45) {
					if (null != mQavsdkControl)
						mQavsdkControl.setRotation(0);
				} else if (angle > 44 && angle < 135) {
					if (null != mQavsdkControl)
						mQavsdkControl.setRotation(90);
				} else if (angle > 134 && angle < 225) {
					if (null != mQavsdkControl)
						mQavsdkControl.setRotation(180);
				} else {
					if (null != mQavsdkControl)
						mQavsdkControl.setRotation(270);
				}
			}
		}
	}

}
