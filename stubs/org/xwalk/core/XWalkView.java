// Stand-in for Crosswalk's XWalkView, a renderer that no registry serves; the README says what it does.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xwalk.core.internal.XWalkViewBridge;

public class XWalkView extends FrameLayout {
	public final List<String> scripts = new ArrayList<String>();
	public final Map<String, Object> interfaces = new HashMap<String, Object>();
	public int cacheClears = 0;
	public XWalkUIClient uiClient;
	final XWalkNavigationHistory history = new XWalkNavigationHistory(this);
	private final XWalkViewBridge bridge = new XWalkViewBridge();
	private XWalkResourceClient resourceClient;

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private XWalkViewBridge getBridge() {
		return bridge;
	}

	public String getUserAgentString() {
		return bridge.getSettings().getUserAgentString();
	}

	/**
	 * No page loads here and onLoadFinished does not follow, unlike Crosswalk.
	 */
	public void load(String url, String content) {
		if (url.startsWith("javascript:")) {
			scripts.add(url.substring(11));
		} else {
			history.add(url);
		}
	}

	void loaded(String url) {
		if (resourceClient != null) {
			resourceClient.onLoadFinished(this, url);
		}
	}

	public String getUrl() {
		return history.current();
	}

	/**
	 * This stub only adds the script to scripts and never calls the callback, unlike Crosswalk,
	 * which runs the script and passes the result to it.
	 */
	public void evaluateJavascript(String script, ValueCallback<String> callback) {
		scripts.add(script);
	}

	public void addJavascriptInterface(Object object, String name) {
		interfaces.put(name, object);
	}

	public XWalkNavigationHistory getNavigationHistory() {
		return history;
	}

	public boolean saveState(Bundle outState) {
		outState.putStringArrayList("xwalk.history", history.urls);
		outState.putInt("xwalk.index", history.index);
		return true;
	}

	public boolean restoreState(Bundle inState) {
		history.urls.addAll(inState.getStringArrayList("xwalk.history"));
		history.index = inState.getInt("xwalk.index");
		loaded(getUrl());
		return true;
	}

	public void setResourceClient(XWalkResourceClient client) {
		resourceClient = client;
	}

	public void setUIClient(XWalkUIClient client) {
		uiClient = client;
	}

	public void clearCache(boolean includeDiskFiles) {
		cacheClears++;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}

	public void pauseTimers() {
	}

	public void resumeTimers() {
	}

	public void onDestroy() {
	}
}
