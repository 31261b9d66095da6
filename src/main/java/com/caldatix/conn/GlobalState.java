package com.caldatix.conn;

public class GlobalState {
	// the last URL that the web view loaded, reloaded when the network comes back
	public static String lastUrl = null;
}
