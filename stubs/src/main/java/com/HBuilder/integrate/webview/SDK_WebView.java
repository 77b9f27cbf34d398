/*
 * Stand-in for the HTML5 runtime's web view screen, which no registry serves: a plain Activity
 * that shows nothing of its own.
 */
package com.HBuilder.integrate.webview;

import android.app.Activity;

public class SDK_WebView extends Activity {
}
