/*
 * Stand-in for the push service, which no registry serves: a plain one that keeps that it was
 * initialised and receives no pushes.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager sInstance = new PushManager();
    private Context mContext;

    public static PushManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        mContext = context;
    }

    public boolean isInitialized() {
        return mContext != null;
    }
}
