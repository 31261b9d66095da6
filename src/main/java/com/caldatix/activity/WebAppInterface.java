/*
 * Exposes MainActivity to page JavaScript; the tests find this object registered on the web view
 * as "Android". Each method forwards straight to MainActivity or to its AppStorage, so all logic
 * and threading live there. Only methods carrying @JavascriptInterface are callable from the page.
 */
package com.caldatix.activity;

import org.xwalk.core.JavascriptInterface;

public class WebAppInterface {
	MainActivity mainActivity;

	public WebAppInterface(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@JavascriptInterface
	public void showNotification(String title, String text, String smallIcon, String largeIconUrl) {
		mainActivity.showNotification(title, text, smallIcon, largeIconUrl);
	}

	@JavascriptInterface
	public void gotoUrl(String url) {
		mainActivity.gotoUrl(url);
	}

	@JavascriptInterface
	public String getGpsLocation(boolean refreshData, boolean showSettings, boolean allData) {
		return mainActivity.getGpsLocation(refreshData, showSettings, allData);
	}

	@JavascriptInterface
	public void startFileChooser(String profileId, String fileUploadId, String source) {
		mainActivity.startFileChooser(profileId, fileUploadId, source);
	}

	/**
	 * Tests poll this after starting an upload to learn when the transfer has ended.
	 */
	@JavascriptInterface
	public boolean isFileTransferCompleted() {
		return mainActivity.isFileTransferCompleted();
	}

	@JavascriptInterface
	public boolean checkCacheUpdate(String dateValue) {
		return mainActivity.checkCacheUpdate(dateValue);
	}

	/**
	 * Gives null for a key never set, because AppStorage reads with a null default.
	 */
	@JavascriptInterface
	public String getValue(String key) {
		return mainActivity.getAppStorage().getValue(key);
	}

	@JavascriptInterface
	public void setValue(String key, String value) {
		mainActivity.getAppStorage().setValue(key, value);
	}
}
