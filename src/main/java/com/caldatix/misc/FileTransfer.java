/*
 * Uploads one picked image as a multipart/form-data POST on its own thread. run shows
 * MainActivity's progress bar, then reads the file at the URI's path. When
 * SelectImageActivity.photoScaled is set, the file is scaled and re-encoded as JPEG; otherwise its
 * raw bytes are sent. The text parts profileId, fileUploadId and source go first, then the file
 * part. Any status other than 200, and any exception on the way, ends in a long toast on the UI
 * thread. The progress bar is hidden in every case.
 */
package com.caldatix.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import com.caldatix.activity.MainActivity;
import com.caldatix.activity.SelectImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.xwalk.core.XWalkView;

public class FileTransfer extends Thread {
	/**
	 * Longest side in pixels after scaling; smaller images keep their size.
	 */
	private static final int MAX_IMAGE_SIZE = 1024;
	/**
	 * Named in the Content-Type header and written before every part, and with trailing dashes
	 * after the last part.
	 */
	private static final String BOUNDARY = "----FileTransferBoundary";

	static FileTransfer fileTransfer = null;

	String url;
	Uri file;
	String profileId;
	String fileUploadId;
	MainActivity mainActivity;
	String source;

	/**
	 * The shared instance has every field null, so only getFileSize, which then reports 0, and
	 * scaleImage, which uses no fields, apply to it.
	 */
	public static FileTransfer getInstance() {
		if (fileTransfer == null) {
			fileTransfer = new FileTransfer(null, null, null, null, null, null, null);
		}
		return fileTransfer;
	}

	public FileTransfer(XWalkView webView, String url, Uri file, String profileId, String fileUploadId,
			MainActivity mainActivity, String source) {
		this.url = url;
		this.file = file;
		this.profileId = profileId;
		this.fileUploadId = fileUploadId;
		this.mainActivity = mainActivity;
		this.source = source;
	}

	public long getFileSize() {
		// Gives 0 when no URI or path is set; File.length also gives 0 for a file that does not
		// exist.
		return file == null || file.getPath() == null ? 0 : new File(file.getPath()).length();
	}

	// the image decoded from the file at the URI's path, scaled down to MAX_IMAGE_SIZE and made a JPEG
	public byte[] scaleImage(Context context, Uri imageUri) {
		Bitmap bitmap = BitmapFactory.decodeFile(imageUri.getPath());
		// For a 2000x1000 image, scale is min(1, 1024/2000) = 0.512, giving 1024x512. An 800x600
		// image gets 1024/800 > 1, capped to 1, so it stays 800x600.
		float scale = Math.min(1f, (float) MAX_IMAGE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Quality 85 on a 0-100 scale; the output is JPEG whatever the input format was.
		scaled.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
		return bytes.toByteArray();
	}

	private void writePart(OutputStream out, String name, String fileName, byte[] content) throws IOException {
		// For "profileId" this gives the boundary line, CRLF, then Content-Disposition: form-data;
		// name="profileId" and a blank line. A file part adds ; filename="..." and a Content-Type:
		// image/jpeg line before the blank line.
		String header = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: image/jpeg") + "\r\n\r\n";
		out.write(header.getBytes(StandardCharsets.UTF_8));
		out.write(content);
		// The CRLF ends the content, so the next boundary line starts on a line of its own.
		out.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void run() {
		mainActivity.showProgressBar();
		try {
			File image = new File(file.getPath());
			// Uses the shared flag from SelectImageActivity to choose between scaled JPEG bytes
			// and the file's bytes unchanged.
			byte[] content = SelectImageActivity.photoScaled ? scaleImage(mainActivity, file)
					: Files.readAllBytes(image.toPath());
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Without setDoOutput, getOutputStream would refuse to give a stream for the request
			// body.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			try (OutputStream out = connection.getOutputStream()) {
				// A null profileId, fileUploadId or source throws here and ends in the toast.
				writePart(out, "profileId", null, profileId.getBytes(StandardCharsets.UTF_8));
				writePart(out, "fileUploadId", null, fileUploadId.getBytes(StandardCharsets.UTF_8));
				writePart(out, "source", null, source.getBytes(StandardCharsets.UTF_8));
				writePart(out, "file", image.getName(), content);
				// The closing delimiter, the boundary followed by two dashes, tells the server no
				// part follows.
				out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
			// Closing the stream has finished the body; getResponseCode waits for the reply. Any
			// non-200 status, even another 2xx such as 201, counts as failure.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status);
			}
		} catch (final Exception e) {
			// run executes on a worker thread, and a Toast must be shown from the UI thread. A 500
			// reply shows "FileTransfer:HTTP 500".
			mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity.getApplicationContext(),
					"FileTransfer:" + e.getMessage(), Toast.LENGTH_LONG).show());
		} finally {
			// In finally, so the progress bar goes away after success and after failure alike.
			mainActivity.hideProgressBar();
		}
	}
}
