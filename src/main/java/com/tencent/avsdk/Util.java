/*
 * Reads the active network from ConnectivityManager. It reports whether that network is connected,
 * or maps it to the small integer code that is handed to the audio/video SDK.
 */
package com.tencent.avsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {
	/**
	 * Codes passed on: 0 no connected network, 1 Wi-Fi, 2 mobile, 3 any other connected type.
	 */
	private static final int NETTYPE_NONE = 0;
	private static final int NETTYPE_WIFI = 1;
	private static final int NETTYPE_MOBILE = 2;
	private static final int NETTYPE_OTHER = 3;

	/** 当前网络是否连接 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/** 当前网络的类型，传给音视频SDK */
	public static int getNetWorkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A network that exists but is not connected counts as none, the same as no network at
		// all.
		if (info == null || !info.isConnected()) {
			return NETTYPE_NONE;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return NETTYPE_WIFI;
		case ConnectivityManager.TYPE_MOBILE:
			return NETTYPE_MOBILE;
		default:
			return NETTYPE_OTHER;
		}
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectMgr.getActiveNetworkInfo();
	}
}
