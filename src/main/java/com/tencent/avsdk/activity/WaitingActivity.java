/*
 * Shows an incoming voice or video call invitation, lets the user answer or refuse it, and then
 * steers the call through broadcast events from QavsdkControl. Answering calls accept(); the
 * accept-complete broadcast enters the room; the join-complete broadcast starts the SDK audio
 * service and opens AvTestActivity for a result. When that activity returns, audio is stopped and
 * the room is exited, and the close-room broadcast finishes this screen with a result. The
 * identifiers stored on accept are read again on join, so the accept broadcast must arrive first.
 */
package com.tencent.avsdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelia.pharmacy.R;
import com.tencent.avsdk.QavsdkApplication;
import com.tencent.avsdk.control.QavsdkControl;
import com.tencent.avsdk.utils.DialogUtils;
import com.tencent.avsdk.widget.CircleImageView;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

public class WaitingActivity extends Activity implements View.OnClickListener {
    /**
     * Request code for AvTestActivity; onActivityResult matches it to know the call screen has
     * returned.
     */
    private static final int REQUEST_CODE_CREATE_ACTIVITY = 0;

    private QavsdkControl mQavsdkControl;
    /**
     * Both identifiers stay null until the accept-complete broadcast sets them, and are later
     * passed on to AvTestActivity.
     */
    private String mReceiveIdentifier;
    private String mSelfIdentifier;

    private LinearLayout mAnswerBtn;
    private LinearLayout mRefuseBtn;
    private TextView mHeadTitle;

    private CircleImageView dcImg;
    private FinalBitmap finalBitmap;
    /**
     * Taken from the "isVideo" intent extra and false (voice) if that extra is absent; it picks
     * the prompt texts and is passed to enterRoom.
     */
    private boolean isVideo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.av_waiting_test_activity);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tencent.avsdk.ACTION_ACCEPT_COMPLETE");
        intentFilter.addAction("com.tencent.avsdk.ACTION_ROOM_JOIN_COMPLETE");
        intentFilter.addAction("com.tencent.avsdk.ACTION_CLOSE_ROOM_COMPLETE");
        intentFilter.addAction("com.tencent.avsdk.ACTION_REFUSE_COMPLETE");
        intentFilter.addAction("com.tencent.avsdk.ACTION_INVITE_CANCELED");
        // On API 33 and above the receiver is registered as not exported, so only broadcasts sent
        // within this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }
        // Every later call, accept, refuse, room entry and exit, goes through this shared control
        // object held by the application.
        mQavsdkControl = ((QavsdkApplication) getApplication()).getQavsdkControl();

        isVideo = getIntent().getBooleanExtra("isVideo", false);

        dcImg = (CircleImageView) findViewById(R.id.dc_img);
        mHeadTitle = (TextView) findViewById(R.id.head_title);
        findViewById(R.id.title_chronometer).setVisibility(View.GONE);

        findViewById(R.id.av_video_layer_ui).setVisibility(View.GONE);
        TextView txt = (TextView) findViewById(R.id.tips_txt);

        // User type 1 labels the other party as a doctor and 2 as a patient; any other value
        // leaves the title and tip as the layout sets them.
        switch (((QavsdkApplication) getApplication()).getUserType()) {
            case 1:
                mHeadTitle.setText(((QavsdkApplication) getApplication()).getOtherName() + "医生");
                txt.setText(isVideo ? ("医生" + ((QavsdkApplication) getApplication()).getOtherName() + "邀请您进行视频聊天") : ("医生" + ((QavsdkApplication) getApplication()).getOtherName() + "邀请您进行语音通话"));
                break;
            case 2:
                mHeadTitle.setText(((QavsdkApplication) getApplication()).getOtherName() + "患者");
                txt.setText(isVideo ? ("患者" + ((QavsdkApplication) getApplication()).getOtherName() + "邀请您进行视频聊天") : ("患者" + ((QavsdkApplication) getApplication()).getOtherName() + "邀请您进行语音通话"));
                break;
        }
        mAnswerBtn = (LinearLayout) findViewById(R.id.answer_btn);
        mRefuseBtn = (LinearLayout) findViewById(R.id.refuse_btn);

        mAnswerBtn.setOnClickListener(this);
        mRefuseBtn.setOnClickListener(this);

        finalBitmap = FinalBitmap.create(this);
        // Loaded bitmaps are set only on ImageView targets; a failed load changes nothing, so the
        // layout's own image stays.
        finalBitmap.configDisplayer(new Displayer() {
            @Override
            public void loadCompletedisplay(View view, Bitmap bitmap, BitmapDisplayConfig config) {
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(bitmap);
                }
            }

            @Override
            public void loadFailDisplay(View view, Bitmap bitmap) {

            }
        });

        // Loads the other party's head image, given by the application, into the round image view.
        finalBitmap.display(dcImg, ((QavsdkApplication) getApplication()).getOtherHeadImg());
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for the same refusal confirmation as the refuse button; returning true
        // consumes the key, so the screen stays open until the refuse-complete broadcast finishes
        // it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogUtils.createMsgDialog(WaitingActivity.this, "提示", "您确认要拒绝本次" + (isVideo ? "视频？" : "语音？"), new DialogUtils.OnSureListener() {
                @Override
                public void onSure(Dialog dialog) {
                    mQavsdkControl.refuse();
                    dialog.dismiss();
                }
            }).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver registered in onCreate, so no further events reach a destroyed
        // activity.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from AvTestActivity, whatever its result code, ends the call; this screen
        // only closes once the close-room broadcast arrives.
        if (requestCode == REQUEST_CODE_CREATE_ACTIVITY) {
            if (mQavsdkControl != null && mQavsdkControl.getAVContext() != null && mQavsdkControl.getAVContext().getAudioCtrl() != null) { // 离开后关闭sdk音频的一个线程
                mQavsdkControl.getAVContext().getAudioCtrl().stopTRAEService();
            }
            closeRoom();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mAnswerBtn) {
            // Only sends the accept request; the room is entered later, when the accept-complete
            // broadcast comes back.
            mQavsdkControl.accept();
        } else if (v == mRefuseBtn) { // 拒绝
            DialogUtils.createMsgDialog(WaitingActivity.this, "提示", "您确认要拒绝本次" + (isVideo ? "视频？" : "语音？"), new DialogUtils.OnSureListener() {
                @Override
                public void onSure(Dialog dialog) {
                    mQavsdkControl.refuse();
                    dialog.dismiss();
                }
            }).show();
        }
    }

    private void closeRoom() {// 退出房间
        mQavsdkControl.exitRoom();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.tencent.avsdk.ACTION_ACCEPT_COMPLETE")) {
                String identifier = intent.getStringExtra("identifier");
                mSelfIdentifier = intent.getStringExtra("selfidentifier");
                mReceiveIdentifier = identifier;

                // A missing room id reads as -1 and a missing error code as 0, which counts as
                // success.
                long roomId = intent.getLongExtra("roomId", -1);
                int acceptErrorCode = intent.getIntExtra("av_error_result", 0);
                // On a non-zero error code no room is entered and the screen stays on the
                // invitation.
                if (acceptErrorCode == 0) {
                    mQavsdkControl.enterRoom(roomId, identifier, isVideo);
                }
                Log.i("test", "33");
            } else if (action.equals("com.tencent.avsdk.ACTION_ROOM_JOIN_COMPLETE")) {
                Log.i("test", "32");
                int joinRoomErrorCode = intent.getIntExtra("av_error_result", 0);
                // A failed join is only logged; the invitation screen stays open.
                if (joinRoomErrorCode != 0) {
                    Log.i("test", "-32");
                } else {
                    Log.i("test", "--32");
                    if (mQavsdkControl != null && mQavsdkControl.getAVContext() != null && mQavsdkControl.getAVContext().getAudioCtrl() != null) { // 加入房间成功后，开启sdk音频的一个thread
                        mQavsdkControl.getAVContext().getAudioCtrl().startTRAEService();
                    }
                    Log.i("test", "---32");
                    // Forwards the identifiers saved on accept; if no accept broadcast came first,
                    // both extras are null.
                    Intent callIntent = new Intent(Intent.ACTION_MAIN);
                    callIntent.putExtra("identifier", mReceiveIdentifier);
                    callIntent.putExtra("selfidentifier", mSelfIdentifier);
                    callIntent.setClass(WaitingActivity.this, AvTestActivity.class);
                    // Started for a result so that onActivityResult can close the room when the
                    // call screen returns.
                    startActivityForResult(callIntent, REQUEST_CODE_CREATE_ACTIVITY);

                }
            } else if (action.equals("com.tencent.avsdk.ACTION_CLOSE_ROOM_COMPLETE")) {
                // Sets result code 1 with a "result" text telling that the video or voice call
                // ended, for the activity that opened this one.
                Intent result = new Intent();
                result.putExtra("result", "结束" + (isVideo ? "视频" : "语音"));
                ((Activity) context).setResult(1, result);
                finish();
                Log.i("test", "关闭房间成功");
                Log.i("test", "2");
            } else if (action.equals("com.tencent.avsdk.ACTION_INVITE_CANCELED")) {
                // A cancelled invitation or a completed refusal closes the screen without setting
                // any result.
                finish();
                Log.i("test", "4");
            } else if (action.equals("com.tencent.avsdk.ACTION_REFUSE_COMPLETE")) {
                finish();
                Log.i("test", "8");
            }
        }

    };


}
