/*
 * Checks for a newer app build off the main thread. It reads the properties at the update_url
 * resource and compares versionCode with the installed package. Only when the server's number is
 * larger does it download the apk into the external cache and hand it to the installer through a
 * VIEW intent. Every failure ends the check silently.
 */
package com.caldatix.misc;

import android.content.Intent;
import android.net.Uri;

import com.caldatix.activity.MainActivity;

import io.gonative.android.qplnl.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class InstallApk {
	static InstallApk installApk = null;

	public static InstallApk getInstance() {
		if (installApk == null) {
			installApk = new InstallApk();
		}
		return installApk;
	}

	// the update address serves properties: versionCode, the newest one, and apk, its address
	public void checkForUpdate(final MainActivity mainActivity) {
		final String updateUrl = mainActivity.getString(R.string.update_url);
		new Thread(() -> {
			try {
				Properties update = new Properties();
				try (InputStream input = new URL(updateUrl).openStream()) {
					update.load(input);
				}
				int installed = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionCode;
				// Equal or lower numbers install nothing. For example, server 1 against installed
				// 1 starts nothing, while 2 against 1 downloads. A missing versionCode throws into
				// the catch.
				if (Integer.parseInt(update.getProperty("versionCode").trim()) > installed) {
					File apk = new File(mainActivity.getExternalCacheDir(), "update.apk");
					// The apk value is resolved against the update address, so apk=app-2.apk means
					// the file next to the properties.
					try (InputStream input = new URL(new URL(updateUrl), update.getProperty("apk")).openStream()) {
						Files.copy(input, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					// Readable by every app, so the installer can open the file through the file
					// URI.
					apk.setReadable(true, false);
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					// The activity start is posted to the UI thread from this worker thread.
					mainActivity.runOnUiThread(() -> mainActivity.startActivity(intent));
				}
			} catch (Exception e) {
				// no server, no update file or no newer version: the app goes on
			}
		}).start();
	}
}
