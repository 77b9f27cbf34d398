/*
 * Replaces Robolectric's ContextImpl shadow. registerReceiver wraps each receiver so that it is
 * called with the context's outer context, read at registration time. The initial sticky broadcast
 * is deferred by a main-looper post. The wrappers are remembered so unregisterReceiver removes the
 * one Robolectric holds. Peer.open sets the outer context to the screen around setup.
 */
package com.tencent.avsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: broadcasts as a device delivers them, where Robolectric 4.18.1 does not. A
 * receiver that an Activity registers is handed that Activity as its context (the call screens
 * cast it); a sticky broadcast reaches a new receiver after registerReceiver returns, not inside
 * it; and removeStickyBroadcast removes it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowReceiverContext extends ShadowContextImpl {
	/**
	 * Maps each receiver, by identity, to its wrapper; being static it spans every context, and a
	 * receiver registered twice keeps only its last wrapper here.
	 */
	private static final Map<BroadcastReceiver, BroadcastReceiver> registered =
			new IdentityHashMap<BroadcastReceiver, BroadcastReceiver>();

	@RealObject
	private Context realContext;

	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Routes through the flags variant with 0, so both paths wrap.
		return registerReceiver(receiver, filter, 0);
	}

	@Implementation
	protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter, int flags) {
		// A null receiver only asks for the current sticky intent and registers nothing, so it
		// passes through unwrapped.
		if (receiver == null) {
			return super.registerReceiver(null, filter, flags);
		}
		// Read once here, so the receiver keeps the context that was outer when it registered,
		// even after Peer.open restores the application.
		final Context outer = ReflectionHelpers.callInstanceMethod(realContext, "getOuterContext");
		BroadcastReceiver asOnDevice = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, final Intent intent) {
				// The first delivery of a sticky intent happens inside registerReceiver; posting
				// it makes the receiver run after that call returns.
				if (isInitialStickyBroadcast()) {
					new Handler(Looper.getMainLooper()).post(() -> receiver.onReceive(outer, intent));
				} else {
					receiver.onReceive(outer, intent);
				}
			}
		};
		registered.put(receiver, asOnDevice);
		return super.registerReceiver(asOnDevice, filter, flags);
	}

	@Implementation
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		BroadcastReceiver asOnDevice = registered.remove(receiver);
		// Falls back to the receiver itself when this shadow never wrapped it.
		super.unregisterReceiver(asOnDevice != null ? asOnDevice : receiver);
	}

	@Implementation
	protected void removeStickyBroadcast(Intent intent) {
		Map<String, Intent> sticky = ReflectionHelpers.getField(
				Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
		// The map is keyed by action, so any sticky intent with that action goes, whatever its
		// extras.
		sticky.remove(intent.getAction());
	}
}
