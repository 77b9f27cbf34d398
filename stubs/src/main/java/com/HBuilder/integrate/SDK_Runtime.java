/*
 * Stand-in for the HTML5 runtime's screen, the host that shows the app's pages, which no
 * registry serves: a plain Activity that shows nothing of its own.
 */
package com.HBuilder.integrate;

import android.app.Activity;

public class SDK_Runtime extends Activity {
}
