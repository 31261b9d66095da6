/*
 * Drives both upload routes end to end against WebAppServer. A page file input through
 * UIClient.openFileChooser must get a 1024-pixel-wide JPEG, or null on cancel. The bridge's
 * startFileChooser must upload a camera shot or gallery pick with its fields. The picture comes
 * from a PNG inserted into Robolectric's media provider.
 */
package com.caldatix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowResolveInfo;
import org.xwalk.core.XWalkView;

public class UploadTest extends AppTestBase {
	ActivityController<MainActivity> main;
	Uri picked;

	// a 2000x1000 image in the gallery
	@Before
	public void gallery() throws Exception {
		main = launch();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
		picked = main.get().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = main.get().getContentResolver().openOutputStream(picked)) {
			Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	SelectImageActivity selector() {
		// Builds the selector from the intent MainActivity tried to start, so it sees the same
		// extras.
		return Robolectric.buildActivity(SelectImageActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
	}

	void pick(SelectImageActivity selector, int result) {
		// Answers the selector's own pick intent with the gallery image, as a gallery app would.
		shadowOf(selector).receiveResult(shadowOf(selector).getNextStartedActivity(), result, new Intent().setData(picked));
	}

	String uploadedFields() throws Exception {
		// The pause and resume mirror the main activity coming back to the foreground after the
		// selector.
		main.pause().resume();
		assertTrue(waitFor(() -> bridge(main.get()).isFileTransferCompleted()));
		Properties fields = new Properties();
		// The server stores the received text fields in fields.properties. Joined, they read, for
		// example, p1f1C.
		fields.load(new FileInputStream(new File(folder, "fields.properties")));
		return fields.getProperty("profileId") + fields.getProperty("fileUploadId") + fields.getProperty("source");
	}

	@Test
	public void fileInputGetsAScaledJpegOrNullOnCancel() throws Exception {
		XWalkView webView = main.get().getWebView();
		// Starts as Uri.EMPTY, so a null after cancelling proves the callback was called with
		// null.
		Uri[] received = { Uri.EMPTY };
		webView.uiClient.openFileChooser(webView, uri -> received[0] = uri, "image/*", "");
		pick(selector(), Activity.RESULT_OK);
		byte[] jpeg = Files.readAllBytes(new File(received[0].getPath()).toPath());
		// Every JPEG starts with the bytes ff d8 ff.
		assertEquals("ffd8ff", String.format("%02x%02x%02x", jpeg[0], jpeg[1], jpeg[2]));
		// 2000 pixels wide scaled by 1024/2000 gives 1024 wide, and 512 high.
		assertEquals(1024, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		webView.uiClient.openFileChooser(webView, uri -> received[0] = uri, "image/*", "");
		pick(selector(), Activity.RESULT_CANCELED);
		assertNull(received[0]);
	}

	@Test
	public void cameraShotIsUploaded() throws Exception {
		// Registers an app for ACTION_IMAGE_CAPTURE so the selector finds a camera to launch.
		shadowOf(main.get().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
				ShadowResolveInfo.newResolveInfo("Camera", "camera", "camera.Camera"));
		// below target 30, Android 11+ has the media provider scan the camera's file: Robolectric's can't
		main.get().getApplicationInfo().targetSdkVersion = 30;
		bridge(main.get()).startFileChooser("p1", "f1", "C");
		SelectImageActivity selector = selector();
		Intent camera = shadowOf(selector).getNextStartedActivity();
		// The selector gives the camera a file URI for its output. The test plays the camera by
		// copying the gallery PNG there.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The selector stays open while it waits for the camera's result.
		assertFalse(selector.isFinishing());
		Files.copy(main.get().getContentResolver().openInputStream(picked), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The camera result carries no data; the picture is only at the output path.
		shadowOf(selector).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("p1f1C", uploadedFields());
		// The server stores the upload under the file name from the output path.
		assertTrue(new File(folder, output.getLastPathSegment()).exists());
	}

	@Test
	public void galleryPickIsUploaded() throws Exception {
		bridge(main.get()).startFileChooser("p2", "f2", "F");
		pick(selector(), Activity.RESULT_OK);
		assertEquals("p2f2F", uploadedFields());
		// The served folder holds only the uploaded image and fields.properties.
		assertEquals(2, folder.list().length);
	}
}
