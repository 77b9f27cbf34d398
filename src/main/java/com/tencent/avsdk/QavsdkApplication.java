/*
 * Application subclass whose onCreate builds the single QavsdkControl with this application as its
 * context. The remaining fields are plain get/set storage with no checks, so each value is
 * whatever was set last.
 */
package com.tencent.avsdk;

import android.app.Application;

import com.tencent.avsdk.control.QavsdkControl;

/**
 * The app: it holds the one QavsdkControl, and the other party of the next call (user type, name
 * and head image), which the app's pages set before they open a call screen.
 */
public class QavsdkApplication extends Application {
	/**
	 * Null until onCreate runs, so getQavsdkControl returns null before then.
	 */
	private QavsdkControl mQavsdkControl = null;
	// 1: the other party is a doctor, 2: a patient
	private int mUserType = 0;
	private String mOtherName = "";
	private String mOtherHeadImg = "";

	@Override
	public void onCreate() {
		super.onCreate();
		mQavsdkControl = new QavsdkControl(this);
	}

	public QavsdkControl getQavsdkControl() {
		return mQavsdkControl;
	}

	public int getUserType() {
		return mUserType;
	}

	public void setUserType(int userType) {
		mUserType = userType;
	}

	public String getOtherName() {
		return mOtherName;
	}

	public void setOtherName(String otherName) {
		mOtherName = otherName;
	}

	public String getOtherHeadImg() {
		return mOtherHeadImg;
	}

	public void setOtherHeadImg(String otherHeadImg) {
		mOtherHeadImg = otherHeadImg;
	}
}
