/*
 * Handles a page's file input by starting SelectImageActivity instead of a system chooser. The
 * page's callback is parked in ActivityUtil.globalParams under FILE_UPLOAD_MSG. MainActivity then
 * starts the selector with request code FILECHOOSER_RESULTCODE.
 */
package com.caldatix.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.caldatix.cons.AppConstants;
import com.caldatix.misc.ActivityUtil;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class UIClient extends XWalkUIClient {
	MainActivity mainActivity;

	public UIClient(XWalkView view, MainActivity mainActivity) {
		super(view);
		this.mainActivity = mainActivity;
	}

	// SelectImageActivity hands the picked, scaled image to the callback itself
	@Override
	public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
		// The callback is stored before the selector starts because a ValueCallback cannot travel
		// in an intent. A second chooser opened before the first finishes replaces the entry in
		// the map.
		ActivityUtil.globalParams.put(AppConstants.FILE_UPLOAD_MSG, uploadFile);
		Intent intent = new Intent(mainActivity, SelectImageActivity.class);
		intent.putExtra("selectType", "E");
		mainActivity.startMainActivityForResult(intent, MainActivity.FILECHOOSER_RESULTCODE);
	}
}
