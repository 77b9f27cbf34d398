/*
 * Stand-in for the real-time audio/video SDK's context and its cloud, which no registry serves.
 * Contexts started for identifiers sign in on one server kept in this process; invitations,
 * answers, rooms, camera and mic reach the other identifier's context through it. Every result
 * comes back later, on the main thread, to the context's Delegate, as the real SDK's would.
 * No sound or picture is sent.
 */
package com.tencent.av.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVContext {
    public static final int AV_OK = 0;
    public static final int AV_ERR_INVALID_ARGUMENT = 1;
    public static final int AV_ERR_PEER_OFFLINE = 2;
    public static final int AV_ERR_NO_ROOM = 3;

    /** What the cloud and the device tell the context's owner. */
    public interface Delegate {
        void onStartComplete(int result);
        void onRoomCreated(int result, long roomId);
        void onInviteComplete(int result);
        void onInviteReceived(String identifier, long roomId, boolean isVideo);
        void onInviteAnswered(boolean accepted);
        void onInviteCanceled();
        void onAnswerComplete(boolean accepted, String identifier, long roomId);
        void onRoomJoined(int result);
        void onRoomExited();
        void onPeerLeave(String identifier);
        void onCameraEnabled(int result, boolean enabled);
        void onCameraSwitched(int result, boolean front);
        void onPeerCamera(String identifier, boolean open);
        void onPeerMic(String identifier, boolean open);
        void onOutputModeChanged(int mode);
    }

    interface Event {
        void tell(Delegate delegate);
    }

    private static class Room {
        final long id;
        final String inviter;
        final List<AVContext> members = new ArrayList<AVContext>();
        boolean answered;

        Room(long id, String inviter) {
            this.id = id;
            this.inviter = inviter;
        }
    }

    // the cloud: who is signed in, and the open rooms
    private static final Map<String, AVContext> sSignedIn = new HashMap<String, AVContext>();
    private static final Map<Long, Room> sRooms = new HashMap<Long, Room>();
    private static long sLastRoomId = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Delegate mDelegate;
    private final AVAudioCtrl mAudioCtrl;
    private String mIdentifier;
    private Room mRoom;
    private Room mInvitation;
    private boolean mCameraOn;
    private int mNetType;

    public AVContext(Context context, Delegate delegate) {
        mDelegate = delegate;
        mAudioCtrl = new AVAudioCtrl(this, context);
    }

    /** Signs the identifier in; an empty one is refused at once. */
    public int start(String identifier, String userSig) {
        if (TextUtils.isEmpty(identifier)) {
            return AV_ERR_INVALID_ARGUMENT;
        }
        mIdentifier = identifier;
        sSignedIn.put(identifier, this);
        post(this, d -> d.onStartComplete(AV_OK));
        return AV_OK;
    }

    String getIdentifier() {
        return mIdentifier;
    }

    public AVAudioCtrl getAudioCtrl() {
        return mAudioCtrl;
    }

    public void setNetType(int netType) {
        mNetType = netType;
    }

    public int getNetType() {
        return mNetType;
    }

    /** Opens a room and invites the identifier into it, when that identifier is signed in. */
    public int invite(String identifier, boolean isVideo) {
        if (TextUtils.isEmpty(identifier)) {
            return AV_ERR_INVALID_ARGUMENT;
        }
        Room room = new Room(++sLastRoomId, mIdentifier);
        sRooms.put(room.id, room);
        join(room);
        post(this, d -> d.onRoomCreated(AV_OK, room.id));
        AVContext invitee = sSignedIn.get(identifier);
        if (invitee == null) {
            post(this, d -> d.onInviteComplete(AV_ERR_PEER_OFFLINE));
            return AV_OK;
        }
        invitee.mInvitation = room;
        post(invitee, d -> d.onInviteReceived(mIdentifier, room.id, isVideo));
        post(this, d -> d.onInviteComplete(AV_OK));
        return AV_OK;
    }

    /** Accepts or refuses the invitation received last. */
    public int answer(boolean accept) {
        Room room = mInvitation;
        if (room == null) {
            return AV_ERR_NO_ROOM;
        }
        mInvitation = null;
        room.answered = true;
        for (AVContext member : room.members) {
            post(member, d -> d.onInviteAnswered(accept));
        }
        post(this, d -> d.onAnswerComplete(accept, room.inviter, room.id));
        return AV_OK;
    }

    public int enterRoom(long roomId) {
        Room room = sRooms.get(roomId);
        if (room == null) {
            post(this, d -> d.onRoomJoined(AV_ERR_NO_ROOM));
            return AV_OK;
        }
        join(room);
        post(this, d -> d.onRoomJoined(AV_OK));
        // who entered learns what the others already send
        for (AVContext member : room.members) {
            if (member != this && member.mCameraOn) {
                post(this, d -> d.onPeerCamera(member.mIdentifier, true));
            }
            if (member != this && member.mAudioCtrl.isMicOn()) {
                post(this, d -> d.onPeerMic(member.mIdentifier, true));
            }
        }
        return AV_OK;
    }

    /** Leaves the room; an invitation not yet answered is cancelled, and the camera closes. */
    public int exitRoom() {
        Room room = mRoom;
        if (room == null) {
            return AV_ERR_NO_ROOM;
        }
        tellPeers(d -> d.onPeerLeave(mIdentifier));
        mRoom = null;
        mCameraOn = false;
        room.members.remove(this);
        if (room.members.isEmpty()) {
            sRooms.remove(room.id);
        }
        for (AVContext invitee : sSignedIn.values()) {
            if (invitee.mInvitation == room && !room.answered) {
                invitee.mInvitation = null;
                post(invitee, d -> d.onInviteCanceled());
            }
        }
        post(this, d -> d.onRoomExited());
        return AV_OK;
    }

    /** A call's camera belongs to its room: out of a room it is neither opened nor closed. */
    public int enableCamera(boolean enable) {
        if (mRoom == null) {
            return AV_ERR_NO_ROOM;
        }
        mCameraOn = enable;
        tellPeers(d -> d.onPeerCamera(mIdentifier, enable));
        post(this, d -> d.onCameraEnabled(AV_OK, enable));
        return AV_OK;
    }

    public int switchCamera(boolean front) {
        post(this, d -> d.onCameraSwitched(AV_OK, front));
        return AV_OK;
    }

    private void join(Room room) {
        mRoom = room;
        room.members.add(this);
    }

    void tellPeers(Event event) {
        if (mRoom != null) {
            for (AVContext member : mRoom.members) {
                if (member != this) {
                    post(member, event);
                }
            }
        }
    }

    static void post(AVContext to, Event event) {
        to.mHandler.post(() -> event.tell(to.mDelegate));
    }
}
