/*
 * Short-lived activity started by MainActivity.startFileChooser with a "selectType" extra. "C"
 * captures a camera photo into a temp file, "F" picks from the gallery and "E" opens a content
 * browser; any other value starts nothing. Camera and gallery results are stored under
 * PARAM_SELECTED_FILE in ActivityUtil.globalParams for MainActivity to upload on resume. "E"
 * results go straight to the ValueCallback stored under FILE_UPLOAD_MSG, as a scaled copy when
 * photoScaled is set. onActivityResult finishes the activity in every case.
 */
package com.caldatix.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.caldatix.cons.AppConstants;
import com.caldatix.misc.ActivityUtil;
import com.caldatix.misc.FileTransfer;
import com.caldatix.misc.RealPathUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SelectImageActivity extends Activity {

	String selectType;
	Uri photoFile = null;
	
	/**
	 * These codes tell the three launches apart in onActivityResult.
	 */
	public static int CAMERA_REQUESTCODE = 1;
	public static int PHOTO_REQUESTCODE = 2;
	public static int EXTERNAL_REQUESTCODE = 3;
	
	/**
	 * When true, a browser pick that resolves to a file path is sent as a rescaled JPEG copy
	 * instead of the original Uri.
	 */
	public static boolean photoScaled = true;
	
	static SelectImageActivity selectImageActivity = null;
	
	public static SelectImageActivity getInstance() {
		if (selectImageActivity == null) {
			selectImageActivity = new SelectImageActivity();
		}
		return selectImageActivity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			selectType = getIntent().getStringExtra("selectType");
			
			if ("C".equals(selectType)) {
				// photoFile is set before the camera starts, and onResume uses it to detect a
				// finished capture.
				photoFile = createImageFile();
				
				if (photoFile != null) {
					Intent takePictureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);

					// If no camera app resolves the intent, no capture starts.
					if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile);
						takePictureIntent.putExtra("savedFile", photoFile);
						startActivityForResult(takePictureIntent,
								CAMERA_REQUESTCODE);
					}
				}
			} else if ("F".equals(selectType)) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");

				startActivityForResult( Intent.createChooser( intent, "Select File" ), PHOTO_REQUESTCODE);
			} else if ("E".equals(selectType)) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(  
                    Intent.createChooser(i, "File Browser"),
                    EXTERNAL_REQUESTCODE);
			}
	    } catch(Exception e) {
			Toast.makeText(
					getApplicationContext(),
					"Capture Image Exception:" + e.getMessage(),
					Toast.LENGTH_LONG).show();
			finish();
	    }
	}

	private Uri createImageFile() throws IOException {
		// Gives names such as JPEG_<yyyyMMdd_HHmmss>_<random>.jpg in the external cache directory;
		// createTempFile creates the file empty.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";

		File image = File.createTempFile(imageFileName, ".jpg", getExternalCacheDir());

		return Uri.fromFile(image);
	}
	
	private void setFile(Uri file) {
		// A null Uri is ignored, so MainActivity finds no key and starts no upload.
		if(file != null) {
			ActivityUtil.globalParams.put(AppConstants.PARAM_SELECTED_FILE, file);
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // The temp file is empty on the first resume after onCreate, so the activity stays open.
        // After the camera writes the photo the file is non-empty, and the Uri is stored before
        // finishing.
        if(photoFile != null && new File(photoFile.getPath()).length() > 0) {
        	setFile(photoFile); 
        	finish();
        }        
    }
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		finish();
    }	
	
	@Override
	public File getCacheDir() {
		return getApplicationContext().getCacheDir();
	}
	
	/**
	 * Chooses the RealPathUtil helper by API level; any exception yields null.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String result = null;
	    try {
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	            result = RealPathUtil.getRealPathFromURI_BelowAPI11(this, contentUri);
	        }
	        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	            result = RealPathUtil.getRealPathFromURI_API11to18(this, contentUri);
	        } else {
	        	result = RealPathUtil.getRealPathFromURI_API19(this, contentUri);
	        }
	    } catch(Exception e) {}
	    return result;
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		try {
			super.onActivityResult(requestCode, resultCode, intent);
			
			if (requestCode == PHOTO_REQUESTCODE
					&& resultCode == RESULT_OK) {

				if (intent != null) {
					Uri pickedImage = intent.getData();
					if(pickedImage != null) {
						// The resolved path string is parsed back into a Uri before being stored
						// for MainActivity.
						String imageFilePath = getRealPathFromURI(pickedImage);
						setFile(Uri.parse(imageFilePath));
					}
				}
			} else if (requestCode == CAMERA_REQUESTCODE && resultCode == RESULT_OK) {
				setFile(photoFile);
			} else if(requestCode == EXTERNAL_REQUESTCODE) {
				// The callback comes from globalParams rather than a field, so it must be stored
				// there before this activity is launched.
				ValueCallback<Uri> mUploadMessage = (ValueCallback<Uri>) ActivityUtil.globalParams.get(AppConstants.FILE_UPLOAD_MSG);
				if(mUploadMessage != null && resultCode == RESULT_OK && intent != null) {
					Uri pickedImage = intent.getData();
					
					if(photoScaled) {
						String imageFilePath = getRealPathFromURI(pickedImage);
						
						// Without a file path the original content Uri is passed on unchanged.
						if(imageFilePath == null) {
							mUploadMessage.onReceiveValue(pickedImage);
						} else {
							// photoFile is reused as the destination for the scaled bytes.
							photoFile = createImageFile();
							byte[] imageBytes = FileTransfer.getInstance().scaleImage(getApplicationContext(), Uri.parse(imageFilePath));
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(photoFile.getPath()));
							try {
								bos.write(imageBytes);
								bos.flush();
							} finally {
								bos.close();
							}
							mUploadMessage.onReceiveValue(photoFile);
						}
					} else {
						mUploadMessage.onReceiveValue(pickedImage);
					}					
				}  else {
					// A cancelled or empty result still answers with null, so the waiting chooser
					// is released.
					if(mUploadMessage != null) {
						mUploadMessage.onReceiveValue(null);
					}
				}
			}
		} catch(Exception e) {
			// Any failure also answers the stored callback with null before showing the error.
			ValueCallback<Uri> mUploadMessage = (ValueCallback<Uri>) ActivityUtil.globalParams.get(AppConstants.FILE_UPLOAD_MSG);
			if(mUploadMessage != null) {
				mUploadMessage.onReceiveValue(null);
			}
			Toast.makeText(
					getApplicationContext(),
					"onActivityResult:" + e.getMessage(),
					Toast.LENGTH_LONG).show();
		} finally {
	    	// Runs for every request code and outcome, returning control to MainActivity.
	    	finish();
	    }
	}
}
