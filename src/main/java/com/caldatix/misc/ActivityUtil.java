package com.caldatix.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class ActivityUtil {
	// values handed between the activities, the web view's clients and the bridge
	public static Map<String, Object> globalParams = new HashMap<String, Object>();

	static ActivityUtil activityUtil = null;

	public static ActivityUtil getInstance() {
		if (activityUtil == null) {
			activityUtil = new ActivityUtil();
		}
		return activityUtil;
	}

	public int getDrawable(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	// callers are on the UI thread, where Android refuses network access: fetch on another thread and wait
	public Bitmap getBitmapFromURL(final String src) {
		FutureTask<Bitmap> download = new FutureTask<Bitmap>(() -> {
			try (InputStream input = new URL(src).openStream()) {
				return BitmapFactory.decodeStream(input);
			}
		});
		new Thread(download).start();
		try {
			return download.get();
		} catch (Exception e) {
			return null;
		}
	}
}
