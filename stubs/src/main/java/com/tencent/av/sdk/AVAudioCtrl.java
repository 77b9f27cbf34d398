/*
 * Stand-in for the audio/video SDK's audio control, which no registry serves. It sends no sound:
 * it sets the device's AudioManager as the SDK would (mic mute, speaker or earpiece, the call's
 * audio mode), reports an output change to the context's Delegate and tells the room of the mic.
 */
package com.tencent.av.sdk;

import android.content.Context;
import android.media.AudioManager;

public class AVAudioCtrl {
    public static final int OUTPUT_MODE_HEADSET = 0;
    public static final int OUTPUT_MODE_SPEAKER = 1;

    private final AVContext mContext;
    private final AudioManager mAudioManager;
    private boolean mMicOn;

    AVAudioCtrl(AVContext context, Context appContext) {
        mContext = context;
        mAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean enableMic(boolean enable) {
        mMicOn = enable;
        mAudioManager.setMicrophoneMute(!enable);
        mContext.tellPeers(d -> d.onPeerMic(mContext.getIdentifier(), enable));
        return true;
    }

    boolean isMicOn() {
        return mMicOn;
    }

    /** 0 the earpiece, 1 the speaker. */
    public boolean setAudioOutputMode(int mode) {
        if (mode != getAudioOutputMode()) {
            mAudioManager.setSpeakerphoneOn(mode == OUTPUT_MODE_SPEAKER);
            AVContext.post(mContext, d -> d.onOutputModeChanged(mode));
        }
        return true;
    }

    public int getAudioOutputMode() {
        return mAudioManager.isSpeakerphoneOn() ? OUTPUT_MODE_SPEAKER : OUTPUT_MODE_HEADSET;
    }

    /** Starts the call's audio: the device goes into communication mode. */
    public void startTRAEService() {
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void stopTRAEService() {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
