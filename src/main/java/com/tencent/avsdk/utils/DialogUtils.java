/*
 * Builds a two-button confirm dialog that the caller must show itself. OK passes the dialog to the
 * listener; Cancel has no handler, so the AlertDialog just dismisses itself.
 */
package com.tencent.avsdk.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

	public interface OnSureListener {
		void onSure(Dialog dialog);
	}

	/**
	 * 确认对话框（未显示）：确定调用 listener，取消只关闭对话框
	 */
	public static Dialog createMsgDialog(Context context, String title, String message,
			final OnSureListener listener) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog given to onSure is the one that create returned.
						listener.onSure((Dialog) dialog);
					}
				})
				.setNegativeButton("取消", null)
				.create();
	}
}
