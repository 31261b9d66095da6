/*
 * Lets ConnectionBroadReceiver ask its owner to reload once connectivity returns.
 */
package com.caldatix.conn;

public interface IConnectionCallback {
	void reload();
}
