/*
 * Keeps GlobalState.lastUrl pointing at the page the web view last finished loading, overwriting
 * it on every load.
 */
package com.caldatix.activity;

import com.caldatix.conn.GlobalState;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class ResourceClient extends XWalkResourceClient {
	public ResourceClient(XWalkView view, MainActivity mainActivity) {
		super(view);
	}

	@Override
	public void onLoadFinished(XWalkView view, String url) {
		GlobalState.lastUrl = url;
	}
}
