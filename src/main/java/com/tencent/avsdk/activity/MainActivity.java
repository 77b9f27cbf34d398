/*
 * Acts as a launcher: it configures the sign-in library, listens for SDK broadcasts and
 * immediately starts the SDK_Runtime screen. When an invite broadcast arrives, its receiver opens
 * WaitingActivity and passes along the isVideo flag. The first resume after creation only clears
 * isFirst; any later resume, such as returning from a launched screen, finishes this activity. The
 * receiver stays registered until onDestroy.
 */
package com.tencent.avsdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.HBuilder.integrate.SDK_Runtime;
import com.HBuilder.integrate.webview.SDK_WebView;
import com.raldelia.pharmacy.R;
import com.tencent.avsdk.QavsdkApplication;
import com.tencent.avsdk.control.QavsdkControl;
import com.tencent.tls.TLSConfiguration;
import com.tencent.tls.TLSService;

public class MainActivity extends Activity {
	private TLSService tlsService;
	private boolean isFirst = true;
	private QavsdkControl mQavsdkControl;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		
		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		// Close-context completion is received but needs no action; invites open the waiting
		// screen; the "test" action is only logged.
		intentFilter.addAction("com.tencent.avsdk.ACTION_CLOSE_CONTEXT_COMPLETE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_RECV_INVITE");
		intentFilter.addAction("test");
		registerReceiver(mBroadcastReceiver, intentFilter);

		qavInit();
		startActivity(new Intent(this, SDK_Runtime.class));
	}
	
	private void qavInit() {
		mQavsdkControl = ((QavsdkApplication) getApplication())
				.getQavsdkControl();
		// The account type and a 3000 timeout are set here in addition to the app id and version,
		// before the sign-in SDK is initialised.
		TLSConfiguration.setSdkAppid(1400005041L);
		TLSConfiguration.setAccountType(2551);
		TLSConfiguration.setAppVersion("1.0");
		TLSConfiguration.setTimeout(3000);

		tlsService = TLSService.getInstance();
		tlsService.initTlsSdk(this);

	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String strActivityAction = intent.getAction();
			if (strActivityAction.equals("com.tencent.avsdk.ACTION_CLOSE_CONTEXT_COMPLETE")) {
				
			} else if (strActivityAction.equals("com.tencent.avsdk.ACTION_RECV_INVITE")) {
				Intent i = new Intent(MainActivity.this,
						WaitingActivity.class);
				// The invite's isVideo extra is forwarded unchanged, defaulting to false when
				// absent.
				i.putExtra("isVideo",
						intent.getBooleanExtra("isVideo", false));
				startActivityForResult(i, 0);
				Log.i("test", "7");
			}else if (strActivityAction.equals("test")) {
				Log.i("test", "成功");
				Intent i = new Intent(MainActivity.this,
						SDK_WebView.class);
				Log.i("test", intent+"");
				
			}
			
		}
	};

	@Override
	protected void onResume() {
		// The resume that follows onCreate is let through; every later resume closes this
		// launcher.
		if (isFirst) {
			isFirst = false;
		} else {
			finish();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, which always runs before this.
		unregisterReceiver(mBroadcastReceiver);
	}
	

}
