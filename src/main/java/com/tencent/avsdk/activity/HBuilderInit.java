/*
 * Configures the sign-in library and logs a user into the shared QavsdkControl. The constructor
 * fetches the control from the application context and sets the app id, version and an 8000
 * timeout; login then starts the control's context with the given user id and signature.
 */
package com.tencent.avsdk.activity;

import android.content.Context;
import android.util.Log;

import com.tencent.avsdk.QavsdkApplication;
import com.tencent.avsdk.control.QavsdkControl;
import com.tencent.tls.TLSConfiguration;

public class HBuilderInit {
	private QavsdkControl mQavsdkControl;
	private int mLoginErrorCode = 0;

	public HBuilderInit(Context context) {
		mQavsdkControl = ((QavsdkApplication) context.getApplicationContext()).getQavsdkControl();
		TLSConfiguration.setSdkAppid(1400005041L);
		TLSConfiguration.setAppVersion("1.0");
		TLSConfiguration.setTimeout(8000);
		Log.i("hbuilder", "初始化");
	}

	public boolean login(String userid, String usersig) {
		// Only an error code of zero counts as success; the code itself is kept in
		// mLoginErrorCode.
		mLoginErrorCode = mQavsdkControl.startContext(userid, usersig);
		return mLoginErrorCode == 0;
	}
}
