/*
 * Turns connectivity broadcasts into at most one reload per outage. A broadcast flagged
 * EXTRA_NO_CONNECTIVITY marks the connection lost. The first unflagged broadcast after that clears
 * the mark and calls reload. Broadcasts while already connected do nothing.
 */
package com.caldatix.conn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class ConnectionBroadReceiver extends BroadcastReceiver {
	private final IConnectionCallback connectionCallback;
	private boolean connectionLost = false;

	public ConnectionBroadReceiver(IConnectionCallback connectionCallback) {
		this.connectionCallback = connectionCallback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
			connectionLost = true;
		} else if (connectionLost) {
			connectionLost = false;
			connectionCallback.reload();
		}
	}
}
