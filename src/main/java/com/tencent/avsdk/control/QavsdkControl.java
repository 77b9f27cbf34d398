/*
 * Wraps one AVContext for a two-party call. It starts the SDK session and forwards invite, answer,
 * room and camera requests to it. As the SDK's Delegate, it turns each result into a broadcast, so
 * screens learn of them through receivers. The session becomes usable only once onStartComplete
 * reports success. Camera on/off and front/back switching each keep a pending flag that blocks a
 * second request until the matching callback arrives. The video views exist only between onCreate
 * and onDestroy of a call screen.
 */
package com.tencent.avsdk.control;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.raldelia.pharmacy.R;
import com.tencent.av.sdk.AVAudioCtrl;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVVideoView;

/**
 * 音视频通话控制：登录音视频SDK，发起、接听、拒绝双人通话，进出房间，摄像头和视频显示。
 * 结果以广播 com.tencent.avsdk.ACTION_* 通知各界面。
 */
public class QavsdkControl implements AVContext.Delegate {
	/**
	 * Prefix of every action sent, e.g. broadcast("ACTION_PEER_LEAVE", ...) sends
	 * com.tencent.avsdk.ACTION_PEER_LEAVE.
	 */
	private static final String ACTION = "com.tencent.avsdk.";

	private final Context mContext;
	/**
	 * Holds a context whose start was accepted but not yet confirmed. onStartComplete promotes it
	 * to mAVContext only on AV_OK, so a failed start leaves any earlier mAVContext in place.
	 */
	private AVContext mStartingContext = null;
	private AVContext mAVContext = null;
	private String mSelfIdentifier = "";
	private boolean mIsVideo = false;
	private boolean mIsEnableCamera = false;
	private boolean mIsInOnOffCamera = false;
	private boolean mIsFrontCamera = true;
	private boolean mIsInSwitchCamera = false;
	private AVVideoView mLocalVideo = null;
	private AVVideoView mRemoteVideo = null;

	public QavsdkControl(Context context) {
		mContext = context.getApplicationContext();
	}

	/** 登录，返回 0 表示已开始，结果见 ACTION_START_CONTEXT_COMPLETE */
	public int startContext(String identifier, String usersig) {
		AVContext context = new AVContext(mContext, this);
		int result = context.start(identifier, usersig);
		if (result == AVContext.AV_OK) {
			mStartingContext = context;
			mSelfIdentifier = identifier;
		}
		return result;
	}

	public AVContext getAVContext() {
		return mAVContext;
	}

	public void setNetType(int netType) {
		if (mAVContext != null) {
			mAVContext.setNetType(netType);
		}
	}

	public int invite(String identifier, boolean isVideo) {
		// Before a successful start there is no session to invite through, so the call fails
		// without touching mIsVideo.
		if (mAVContext == null) {
			return AVContext.AV_ERR_INVALID_ARGUMENT;
		}
		// Recorded before the SDK is asked, so it stays set even when invite returns an error.
		mIsVideo = isVideo;
		return mAVContext.invite(identifier, isVideo);
	}

	public int accept() {
		return mAVContext.answer(true);
	}

	public int refuse() {
		return mAVContext.answer(false);
	}

	public int enterRoom(long roomId, String identifier, boolean isVideo) {
		mIsVideo = isVideo;
		return mAVContext.enterRoom(roomId);
	}

	public int exitRoom() {
		if (mAVContext == null) {
			return AVContext.AV_ERR_NO_ROOM;
		}
		return mAVContext.exitRoom();
	}

	public boolean isVideo() {
		return mIsVideo;
	}

	public boolean getIsEnableCamera() {
		return mIsEnableCamera;
	}

	/** 开关摄像头；上一次开关未完成时返回非 0 */
	public int toggleEnableCamera() {
		if (mAVContext == null || mIsInOnOffCamera) {
			return AVContext.AV_ERR_INVALID_ARGUMENT;
		}
		// Asks for the opposite of the last confirmed state. mIsEnableCamera itself changes only
		// in onCameraEnabled (or onRoomExited).
		int result = mAVContext.enableCamera(!mIsEnableCamera);
		// The request is pending only if the SDK accepted it, so a rejected call leaves toggling
		// free. Example: the camera is off and the call returns AV_OK, so the flag is true; a
		// second toggle before onCameraEnabled returns AV_ERR_INVALID_ARGUMENT and sends nothing.
		mIsInOnOffCamera = result == AVContext.AV_OK;
		return result;
	}

	public void setIsInOnOffCamera(boolean isInOnOffCamera) {
		mIsInOnOffCamera = isInOnOffCamera;
	}

	public boolean getIsFrontCamera() {
		return mIsFrontCamera;
	}

	/** 切换前后摄像头；上一次切换未完成时返回非 0 */
	public int toggleSwitchCamera() {
		if (mAVContext == null || mIsInSwitchCamera) {
			return AVContext.AV_ERR_INVALID_ARGUMENT;
		}
		// Same pattern as the camera toggle: it requests the side opposite mIsFrontCamera, and the
		// request stays pending until onCameraSwitched.
		int result = mAVContext.switchCamera(!mIsFrontCamera);
		mIsInSwitchCamera = result == AVContext.AV_OK;
		return result;
	}

	public void setIsInSwitchCamera(boolean isInSwitchCamera) {
		mIsInSwitchCamera = isInSwitchCamera;
	}

	/** true：声音在听筒；false：在扬声器 */
	public boolean getHandfreeChecked() {
		return mAVContext != null
				&& mAVContext.getAudioCtrl().getAudioOutputMode() == AVAudioCtrl.OUTPUT_MODE_HEADSET;
	}

	/** 在界面的 av_video_layer_ui 里放好对方（全屏）和自己（右上角）的视频 */
	public void onCreate(Application application, View contentView) {
		// The layout must hold av_video_layer_ui as a ViewGroup. The remote view is added first
		// and fills it, then the local view is added at 240 by 320 pixels. So child 0 is the peer
		// and child 1 is this user.
		ViewGroup layer = (ViewGroup) contentView.findViewById(R.id.av_video_layer_ui);
		mRemoteVideo = new AVVideoView(application, Color.DKGRAY);
		mLocalVideo = new AVVideoView(application, Color.GRAY);
		layer.addView(mRemoteVideo, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layer.addView(mLocalVideo, new FrameLayout.LayoutParams(240, 320, Gravity.TOP | Gravity.END));
		broadcast("ACTION_SURFACE_CREATED", new Intent());
	}

	public void setSelfId(String identifier) {
		if (mLocalVideo != null) {
			mLocalVideo.setIdentifier(identifier);
		}
	}

	public void setLocalHasVideo(boolean hasVideo, String identifier) {
		if (mLocalVideo != null) {
			mLocalVideo.render(identifier, hasVideo);
		}
	}

	public void setRemoteHasVideo(boolean hasVideo, String identifier) {
		if (mRemoteVideo != null) {
			mRemoteVideo.render(identifier, hasVideo);
		}
	}

	public void setRotation(int rotation) {
		if (mLocalVideo != null) {
			mLocalVideo.setRotation(rotation);
			// onCreate sets both views together and onDestroy clears them together, so checking
			// one is enough.
			mRemoteVideo.setRotation(rotation);
		}
	}

	// the stand-in renderer draws nothing, so it has nothing to pause or resume
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		// Both views are detached from their parent before being dropped, so a later onCreate can
		// add fresh ones. A second onDestroy does nothing.
		if (mLocalVideo != null) {
			((ViewGroup) mLocalVideo.getParent()).removeView(mLocalVideo);
			((ViewGroup) mRemoteVideo.getParent()).removeView(mRemoteVideo);
			mLocalVideo = null;
			mRemoteVideo = null;
		}
	}

	private void broadcast(String action, Intent intent) {
		mContext.sendBroadcast(intent.setAction(ACTION + action));
	}

	/** 对方摄像头、麦克风的状态用粘性广播，之后打开的通话界面也能收到 */
	private void sticky(String open, String close, boolean isOpen) {
		// The opposite sticky is removed first, so only the latest state stays. Example: the peer
		// camera opens and then closes, leaving only ACTION_PEER_CAMERA_CLOSE sticky.
		mContext.removeStickyBroadcast(new Intent(ACTION + (isOpen ? close : open)));
		mContext.sendStickyBroadcast(new Intent(ACTION + (isOpen ? open : close)));
	}

	@Override
	public void onStartComplete(int result) {
		if (result == AVContext.AV_OK) {
			// From here on, invite, setNetType and the camera toggles stop returning early.
			mAVContext = mStartingContext;
		}
		broadcast("ACTION_START_CONTEXT_COMPLETE", new Intent().putExtra("av_error_result", result));
	}

	@Override
	public void onRoomCreated(int result, long roomId) {
		broadcast("ACTION_ROOM_CREATE_COMPLETE", new Intent().putExtra("av_error_result", result));
	}

	@Override
	public void onInviteComplete(int result) {
		broadcast("ACTION_INVITE_COMPLETE", new Intent().putExtra("av_error_result", result));
	}

	@Override
	public void onInviteReceived(String identifier, long roomId, boolean isVideo) {
		mIsVideo = isVideo;
		broadcast("ACTION_RECV_INVITE", new Intent().putExtra("isVideo", isVideo));
	}

	@Override
	public void onInviteAnswered(boolean accepted) {
		broadcast(accepted ? "ACTION_INVITE_ACCEPTED" : "ACTION_INVITE_REFUSED", new Intent());
	}

	@Override
	public void onInviteCanceled() {
		broadcast("ACTION_INVITE_CANCELED", new Intent());
	}

	@Override
	public void onAnswerComplete(boolean accepted, String identifier, long roomId) {
		// A refusal carries no extras. An acceptance carries the peer's and own identifiers, the
		// room id and AV_OK.
		if (!accepted) {
			broadcast("ACTION_REFUSE_COMPLETE", new Intent());
			return;
		}
		broadcast("ACTION_ACCEPT_COMPLETE", new Intent()
				.putExtra("identifier", identifier)
				.putExtra("selfidentifier", mSelfIdentifier)
				.putExtra("roomId", roomId)
				.putExtra("av_error_result", AVContext.AV_OK));
	}

	@Override
	public void onRoomJoined(int result) {
		broadcast("ACTION_ROOM_JOIN_COMPLETE", new Intent().putExtra("av_error_result", result));
	}

	@Override
	public void onRoomExited() {
		// 离开房间时摄像头已关闭
		mIsEnableCamera = false;
		broadcast("ACTION_CLOSE_ROOM_COMPLETE", new Intent());
	}

	@Override
	public void onPeerLeave(String identifier) {
		broadcast("ACTION_PEER_LEAVE", new Intent());
	}

	@Override
	public void onCameraEnabled(int result, boolean enabled) {
		// The pending flag clears on every result, failed or not, so the next toggle is allowed.
		// The confirmed state moves only on AV_OK.
		mIsInOnOffCamera = false;
		if (result == AVContext.AV_OK) {
			mIsEnableCamera = enabled;
		}
		broadcast("ACTION_ENABLE_CAMERA_COMPLETE", new Intent()
				.putExtra("av_error_result", result).putExtra("isEnable", enabled));
	}

	@Override
	public void onCameraSwitched(int result, boolean front) {
		mIsInSwitchCamera = false;
		if (result == AVContext.AV_OK) {
			mIsFrontCamera = front;
		}
		broadcast("ACTION_SWITCH_CAMERA_COMPLETE", new Intent()
				.putExtra("av_error_result", result).putExtra("isFront", front));
	}

	@Override
	public void onPeerCamera(String identifier, boolean open) {
		sticky("ACTION_PEER_CAMERA_OPEN", "ACTION_PEER_CAMERA_CLOSE", open);
	}

	@Override
	public void onPeerMic(String identifier, boolean open) {
		sticky("ACTION_PEER_MIC_OPEN", "ACTION_PEER_MIC_CLOSE", open);
	}

	@Override
	public void onOutputModeChanged(int mode) {
		broadcast("ACTION_OUTPUT_MODE_CHANGE", new Intent());
	}
}
