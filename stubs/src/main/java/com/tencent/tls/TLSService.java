/*
 * Stand-in for the sign-in service, which no registry serves: a plain one that is set up and
 * signs nobody in.
 */
package com.tencent.tls;

import android.content.Context;

public class TLSService {
    private static final TLSService sInstance = new TLSService();
    private Context mContext;

    public static TLSService getInstance() {
        return sInstance;
    }

    public void initTlsSdk(Context context) {
        mContext = context.getApplicationContext();
    }
}
