/*
 * Waiting screen for a two-person audio or video call in which this side sends the invitation.
 * onCreate registers a receiver for the SDK's result broadcasts, reads both identifiers from the
 * intent, sends the invite through QavsdkControl and shows the other party's avatar and name. An
 * accepted invite opens AvTestActivity for a result. When that returns, or when the user confirms
 * cancelling, closeRoom asks the SDK to exit the room. The activity finishes only when the
 * close-room-complete broadcast arrives; a cancelled invite finishes it at once.
 */
package com.tencent.avsdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldelia.pharmacy.R;
import com.tencent.avsdk.QavsdkApplication;
import com.tencent.avsdk.Util;
import com.tencent.avsdk.control.QavsdkControl;
import com.tencent.avsdk.utils.DialogUtils;
import com.tencent.avsdk.widget.CircleImageView;
import com.tencent.tls.TLSConfiguration;
import com.tencent.tls.TLSService;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

public class TestActivity extends Activity implements View.OnClickListener{
	/**
	 * Error codes are copied from the "av_error_result" extra, which defaults to 0 when missing; 0
	 * is treated as success at the invite check.
	 */
	private int mLoginErrorCode = 0;
	private int mCreateRoomErrorCode = 0;
	
	private int mInviteErrorCode = 0;

	private int mCloseRoomErrorCode = 0;
	/**
	 * Tags the AvTestActivity launch so that onActivityResult can tell its return apart and end
	 * the call.
	 */
	private static final int REQUEST_CODE_CREATE_ACTIVITY = 0;
	
	
	private String mSelfIdentifier = "";
	private String mReceiveIdentifier = "";
	
	private boolean isVideo = false;
	
	/**
	 * isSender becomes true only after an invite is issued; every end-call path resets both flags
	 * to false.
	 */
	private boolean isSender = false;
	private boolean isReceiver = false;
	
	private QavsdkControl mQavsdkControl;

	private TLSService tlsService;
	
	
	private TextView mHeadTitle;
	private CircleImageView mHeadImg;
	private TextView mPromptTxt;
	private LinearLayout mCancelBtn;
	private LinearLayout mTuidanBackBtn;
	
	private FinalBitmap finalBitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tencent.avsdk.ACTION_START_CONTEXT_COMPLETE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_CLOSE_CONTEXT_COMPLETE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_ACCEPT_COMPLETE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_CLOSE_ROOM_COMPLETE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_INVITE_ACCEPTED");
		intentFilter.addAction("com.tencent.avsdk.ACTION_INVITE_CANCELED");
		intentFilter.addAction("com.tencent.avsdk.ACTION_INVITE_COMPLETE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_INVITE_REFUSED");
		intentFilter.addAction("com.tencent.avsdk.ACTION_RECV_INVITE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_ROOM_CREATE_COMPLETE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_ROOM_JOIN_COMPLETE");
		// The receiver is registered before acceptVideo/acceptAudio run, so the SDK's asynchronous
		// invite results have a listener.
		registerReceiver(mBroadcastReceiver, intentFilter);
		
		mHeadTitle = (TextView) findViewById(R.id.head_title);
		mCancelBtn = (LinearLayout) findViewById(R.id.cancel_btn);
		mTuidanBackBtn = (LinearLayout) findViewById(R.id.tuidan_back_btn);
		mCancelBtn.setOnClickListener(this);
		mTuidanBackBtn.setOnClickListener(this);
		mPromptTxt = (TextView) findViewById(R.id.prompt_txt);
		mHeadImg = (CircleImageView) findViewById(R.id.dc_img);

		Log.i("test", "activity");
		mQavsdkControl = ((QavsdkApplication) getApplication())
				.getQavsdkControl();
		// A missing extra yields null; TextUtils.isEmpty in the accept methods catches this, and
		// then no invite is sent.
		mSelfIdentifier = getIntent().getStringExtra("selfIdentifier");
		mReceiveIdentifier = getIntent().getStringExtra("recvIdentifier");
		Log.i("test", "mSelfIdentifier-->" + mSelfIdentifier);
		Log.i("test", "mReceiveIdentifier-->" + mReceiveIdentifier);
		// The isVideo flag picks both the invite type and the wording of the title, prompt and
		// dialogs.
		isVideo = getIntent().getBooleanExtra("isVideo", false);
		if(isVideo){
			acceptVideo();
		}
		else{
			acceptAudio();
		}
		
		
		finalBitmap = FinalBitmap.create(this);
		finalBitmap.configDisplayer(new Displayer() {
			@Override
			public void loadFailDisplay(View imageView, Bitmap bitmap) {
				
			}
			@Override
			public void loadCompletedisplay(View imageView, Bitmap bitmap,
					BitmapDisplayConfig config) {
				// The bitmap is set only when the target is an ImageView; a failed load leaves the
				// view as the layout drew it.
				if(imageView instanceof ImageView){  
					   ((ImageView)imageView).setImageBitmap(bitmap);  
					}  
				
			}
		});
		
		finalBitmap.display(mHeadImg, ((QavsdkApplication) getApplication()).getOtherHeadImg());
		// User type 1 labels the other party with the doctor suffix and 2 with the patient suffix;
		// any other value keeps the layout's default texts.
		if(((QavsdkApplication) getApplication()).getUserType() == 1 ){
			mHeadTitle.setText(((QavsdkApplication) getApplication()).getOtherName() + "医生");
			mPromptTxt.setText(isVideo ? "正在等待" + ((QavsdkApplication) getApplication()).getOtherName() + "医生接受视频聊天..." : "正在等待" + ((QavsdkApplication) getApplication()).getOtherName() + "医生接受语音聊天..." );
		}
		else if(((QavsdkApplication) getApplication()).getUserType() == 2){
			mHeadTitle.setText(((QavsdkApplication) getApplication()).getOtherName() + "患者");
			mPromptTxt.setText(isVideo ? "正在等待" + ((QavsdkApplication) getApplication()).getOtherName() + "患者接受视频聊天..." : "正在等待" + ((QavsdkApplication) getApplication()).getOtherName() + "患者接受语音聊天..." );
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mBroadcastReceiver != null){
			unregisterReceiver(mBroadcastReceiver);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not leave directly. Confirming the dialog exits the room, and the activity
		// closes later on ACTION_CLOSE_ROOM_COMPLETE. Returning true consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			DialogUtils.createMsgDialog(this, "提示", "您确认要结束本次" + (isVideo ?  "视频？" : "语音？"), new DialogUtils.OnSureListener() {
				@Override
				public void onSure(Dialog dialog) {
					closeRoom();
					isReceiver = false;
					isSender = false;
					dialog.dismiss();
				}
			}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from AvTestActivity means the call screen ended. The TRAE audio service
		// started when the invite was accepted is stopped, and then the room is exited.
		if (requestCode == REQUEST_CODE_CREATE_ACTIVITY) {
			isReceiver = false;
			isSender = false;
			// 结束通话，
			if(mQavsdkControl != null && mQavsdkControl.getAVContext() != null && mQavsdkControl.getAVContext().getAudioCtrl() != null){
				mQavsdkControl.getAVContext().getAudioCtrl().stopTRAEService();
			}
			closeRoom();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	
	
	

	/**
	 * 用于接受发起双人语音或视频聊天时，各自发出的广播(本类注册的广播绝大多数只有当发起双人聊天时才会接收)
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("com.tencent.avsdk.ACTION_START_CONTEXT_COMPLETE")) {
				// The login result is only stored; the branches that only log do nothing else.
				mLoginErrorCode = intent.getIntExtra("av_error_result", 0);
			} else if (action
					.equals("com.tencent.avsdk.ACTION_CLOSE_CONTEXT_COMPLETE")) {

			}else if (action.equals("com.tencent.avsdk.ACTION_ACCEPT_COMPLETE")) {
				Log.i("test", "1");

			}else if (action.equals("com.tencent.avsdk.ACTION_CLOSE_ROOM_COMPLETE")) {
				Intent i = new Intent();
				// The result carries code 1 and a "result" text of "结束" plus the call type; for a
				// video call that is "结束视频".
				i.putExtra("result", "结束" + (isVideo ?  "视频" : "语音"));
				((Activity)context).setResult(1, i);
				finish();
				Log.i("test", "关闭房间成功");
				Log.i("test", "2");

			} else if (action.equals("com.tencent.avsdk.ACTION_INVITE_ACCEPTED")) {
				if(mQavsdkControl != null && mQavsdkControl.getAVContext() != null && mQavsdkControl.getAVContext().getAudioCtrl() != null){
					// Audio must be running before the call screen opens. Both identifiers are
					// passed under "identifier" and "selfidentifier", and the return is handled in
					// onActivityResult.
					mQavsdkControl.getAVContext().getAudioCtrl().startTRAEService();
				}
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.putExtra("identifier", mReceiveIdentifier);
				i.putExtra("selfidentifier", mSelfIdentifier);
				i.setClass(TestActivity.this, AvTestActivity.class);
				startActivityForResult(i, REQUEST_CODE_CREATE_ACTIVITY);
				Log.i("test", "3");

			} else if (action.equals("com.tencent.avsdk.ACTION_INVITE_CANCELED")) {
				finish();
				Log.i("test", "4");

			} else if (action.equals("com.tencent.avsdk.ACTION_INVITE_COMPLETE")) {
				// The conflict toast appears only when this side is also marked as receiver; the
				// invite result is handled below either way.
				if(isReceiver){
					Toast.makeText(getApplicationContext(), R.string.notify_conflict, Toast.LENGTH_LONG).show();
				}
				mInviteErrorCode = intent.getIntExtra("av_error_result", 0);
				// 0 means the invite went out and the screen keeps waiting; any other code exits
				// the room, which in turn finishes the activity.
				if (mInviteErrorCode == 0) {
					Log.i("test", "等待对方的反应");
				} else {
					closeRoom();
				}
				Log.i("test", "5");

			} else if (action.equals("com.tencent.avsdk.ACTION_INVITE_REFUSED")) {
				// After a refusal the room is exited, and the finish arrives through the
				// close-room-complete broadcast.
				Toast.makeText(TestActivity.this, "对方拒绝邀请。", Toast.LENGTH_LONG).show();
				closeRoom();
				Log.i("test", "6");

			} else if (action.equals("com.tencent.avsdk.ACTION_RECV_INVITE")) {
				Log.i("test", "7");
			}
			else if (action
					.equals("com.tencent.avsdk.ACTION_ROOM_CREATE_COMPLETE")) {
				mCreateRoomErrorCode = intent.getIntExtra("av_error_result", 0);
				Log.i("test", "9");

			} else if (action
					.equals("com.tencent.avsdk.ACTION_ROOM_JOIN_COMPLETE")) {
				Log.i("test", "10");

			}
		}
	};

	private void qavInit() {

		// Re-reads the shared control, then configures TLS with fixed app id, account type,
		// version and timeout before initializing the TLS SDK with this activity.
		mQavsdkControl = ((QavsdkApplication) getApplication())
				.getQavsdkControl();

		// tls init
		TLSConfiguration.setSdkAppid(1400005041L);
		TLSConfiguration.setAccountType(2551);
		TLSConfiguration.setAppVersion("1.0");
		TLSConfiguration.setTimeout(3000);
		tlsService = TLSService.getInstance();
		tlsService.initTlsSdk(this);
	}

	/**
	 * 请求双人视频聊天
	 */
	public void acceptVideo() {
		// Without a network it returns silently and no invite is sent. Both identifiers must be
		// non-empty and different, so a user cannot invite themselves.
		if (!Util.isNetworkAvailable(getApplicationContext())) {// 判断网络的链接状态
			return;
		}
		if (!TextUtils.isEmpty(mSelfIdentifier)
				&& !TextUtils.isEmpty(mReceiveIdentifier)) {
			if (!mSelfIdentifier.equals(mReceiveIdentifier)) {
				invite(true);
				isSender = true;
			}
		}
	}

	/**
	 * 请求双人语音聊天
	 */
	private void acceptAudio() {
		// Same checks as acceptVideo, but the invite is for audio only.
		if (!Util.isNetworkAvailable(getApplicationContext())) {// 判断网络的链接状态
			return;
		}
		if (!TextUtils.isEmpty(mSelfIdentifier)
				&& !TextUtils.isEmpty(mReceiveIdentifier)) {
			if (!mSelfIdentifier.equals(mReceiveIdentifier)) {
				invite(false);
				isSender = true;
			}
		}
	}
	
	
	/**
	 * 发出邀请
	 * 
	 * @param isVideo
	 */
	private void invite(boolean isVideo) {
		// The parameter hides the isVideo field, so the caller's argument alone decides the call
		// type here.
		if (TextUtils.isEmpty(mReceiveIdentifier)) {
			return;
		}
		mQavsdkControl.invite(mReceiveIdentifier, isVideo);
	}

	
	/**
	 * 退出房间
	 */
	private void closeRoom() {
		// The return code of exitRoom is stored. The activity stays open until the SDK's
		// close-room-complete broadcast.
		mCloseRoomErrorCode = mQavsdkControl.exitRoom();
	}

	@Override
	public void onClick(View v) {
		// Both buttons ask for confirmation and run the same exit steps; only the dialog text
		// differs, and the back-order button mentions 退单.
		if(v == mCancelBtn){
			DialogUtils.createMsgDialog(this, "提示", "您确认要结束本次" + (isVideo ?  "视频？" : "语音？"), new  DialogUtils.OnSureListener() {
				@Override
				public void onSure(Dialog dialog) {
					closeRoom();
					isReceiver = false;
					isSender = false;
					dialog.dismiss();
				}
			}).show();
		}
		else if(v == mTuidanBackBtn){
			DialogUtils.createMsgDialog(this, "提示", "您确认要退单？确定后将结束本次" + (isVideo ?  "视频" : "语音"), new  DialogUtils.OnSureListener() {
				@Override
				public void onSure(Dialog dialog) {
					closeRoom();
					isReceiver = false;
					isSender = false;
					dialog.dismiss();
				}
			}).show();
		}
		
	}
}
