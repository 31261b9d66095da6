/*
 * Hosts a Crosswalk XWalkView that loads the app URL with the device language appended, and
 * exposes this activity to page script through a WebAppInterface registered as "Android". Uploads
 * run in two stages: startFileChooser stores the profile and upload ids in the static
 * ActivityUtil.globalParams map and launches SelectImageActivity, which puts the chosen file Uri
 * under PARAM_SELECTED_FILE; onPostResume then sees that key and endFileUpload hands everything to
 * a FileTransfer. The isPaused flag, set in onPause and cleared in onResume, decides whether
 * showNotification posts anything. The progress bar's visibility serves as the upload-finished
 * signal. A connectivity receiver lives from onCreate to onDestroy.
 */
package com.caldatix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.caldatix.conn.ConnectionBroadReceiver;
import com.caldatix.conn.GlobalState;
import com.caldatix.conn.IConnectionCallback;
import com.caldatix.cons.AppConstants;
import com.caldatix.misc.ActivityUtil;
import com.caldatix.misc.AppStorage;
import com.caldatix.misc.FileTransfer;
import com.caldatix.misc.GPSTracker;
import com.caldatix.misc.InstallApk;

import io.gonative.android.qplnl.R;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkSettings;
import org.xwalk.core.internal.XWalkViewBridge;

public class MainActivity extends Activity implements IConnectionCallback {
	public static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Callback waiting for a single file Uri; onActivityResult delivers exactly one value to it
	 * for FILECHOOSER_RESULTCODE and then sets it to null, so a callback is never answered twice.
	 */
	public ValueCallback<Uri> mUploadMessage = null;

	ProgressBar progressBar;
	String imageSource = null;
	AppStorage appStorage = null;
	private boolean isPaused = false;
	GPSTracker gpsTracker = null;
	private ConnectionBroadReceiver connectionBroadReceiver = null;

	private XWalkView webView = null;

	/**
	 * Posts only while the activity is paused; while it is in the foreground the call is dropped.
	 * The work is queued on the UI thread, so this may be called from script threads.
	 */
	public void showNotification(final String title, final String text,
			final String smallIcon, final String largeIconUrl) {
		if (isPaused) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NotificationAction.getInstance().showNotification(MainActivity.this, title, text, smallIcon, largeIconUrl);
				}
			});
		}
	}

	/**
	 * Opens the URL in whatever app handles ACTION_VIEW; a failure such as no matching handler is
	 * only printed and does not reach the caller.
	 */
	public void gotoUrl(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(url));
					startActivity(browserIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the web view state here is what lets onCreate call restoreState instead of
        // reloading the start URL after recreation.
        webView.saveState(outState);
    }	
    
	public XWalkView getWebView() {
		return webView;
	}

	/**
	 * Reads the ids stored by startFileChooser and the file Uri stored by SelectImageActivity. It
	 * uploads to the app_url resource and starts the transfer only when the file size is above
	 * zero, so an empty or unreadable file is skipped without any message.
	 */
	private void endFileUpload() throws Exception {
		String profileId = (String) ActivityUtil.globalParams
				.get(AppConstants.PARAM_PROFILE_ID);
		String fileUploadId = (String) ActivityUtil.globalParams
				.get(AppConstants.PARAM_FILEUPLOAD_ID);

		Uri selectedFile = (Uri) ActivityUtil.globalParams
				.get(AppConstants.PARAM_SELECTED_FILE);

		String upLoadServerUri = webView.getResources().getString(
				R.string.app_url);

		FileTransfer fileTransfer = new FileTransfer(webView, upLoadServerUri,
				selectedFile, profileId, fileUploadId, this, imageSource);
		if (fileTransfer.getFileSize() > 0) {
			fileTransfer.start();
		}
	}

	@Override
	public void onPostResume() {
		super.onPostResume();

		// The selected-file key is removed only after endFileUpload returns normally; if it
		// throws, the key stays and the upload is tried again on the next onPostResume.
		if (ActivityUtil.globalParams
				.containsKey(AppConstants.PARAM_SELECTED_FILE)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						endFileUpload();
						ActivityUtil.globalParams
								.remove(AppConstants.PARAM_SELECTED_FILE);
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "endFileUpload : "+e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	public void showProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * True only once hideProgressBar has run, because onCreate and startFileChooser set the bar
	 * INVISIBLE rather than GONE; before the first hide this returns false even though nothing is
	 * showing.
	 */
	public boolean isFileTransferCompleted() {
		return progressBar.getVisibility() == View.GONE;
	}

	/**
	 * Before KitKat the script is run as a "javascript:" URL; from KitKat on, evaluateJavascript
	 * is used and its result is discarded.
	 */
	public void runJavascriptOnWebView(WebView wv, String js) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			wv.loadUrl("javascript:"+js);
		} else {
			wv.evaluateJavascript(js, null);
		}
	}
	
	/**
	 * dateValue must match dd/MM/yyyy HH:mm:ss in the default time zone. The method returns true
	 * when the marker file is missing or older than that time, and false on a parse error after
	 * showing a toast. The return value is the decision only; the clear itself runs later on the
	 * UI thread.
	 */
	public boolean checkCacheUpdate(final String dateValue) {
		boolean willUpdate = false;
		try {
			final Date newUpdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
					.parse(dateValue);
			// the marker file's modification time holds the date of the last cache clear
			final File lastUpdateFile = new File(getCacheDir().getAbsolutePath(), "lastupdate.date");
			if (lastUpdateFile.exists()) {
				if (lastUpdateFile.lastModified() < newUpdate.getTime()) {
					willUpdate = true;
				}
			} else {
				willUpdate = true;
			}

			if (willUpdate) {
				runOnUiThread(new Runnable() {
					
					private void deleteCacheFiles(File file) {
						if(file.isDirectory()) {
							for (File innerFile : file.listFiles()) {
								if(innerFile.isDirectory()) {
									deleteCacheFiles(innerFile);
								} else {
									innerFile.delete();
								}
							}
						}
					}
					
					@Override
					public void run() {
						try {
							// After clearing, the marker takes the new time, so the same dateValue
							// will not clear the cache again. A newly created marker instead gets
							// the current time as its modification time.
							webView.clearCache(true);
							if(lastUpdateFile.exists()) {
								lastUpdateFile.setLastModified(newUpdate.getTime());
							} else {
								lastUpdateFile.createNewFile();
							}
						} catch (Exception ex) {
							Toast.makeText(getApplicationContext(),
									"checkCacheUpdate-inner:" + ex.getMessage(), Toast.LENGTH_LONG)
									.show();
						}
					}
				});
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"checkCacheUpdate:" + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
		return willUpdate;
	}

	/**
	 * Appends the userAgent resource, version name, version code and language in parentheses after
	 * two spaces. For example, base "UA", resource "X", version 1.2, build 34 and language en give
	 * "UA  (X,1.2,34,en)". If the package lookup fails, the result is just "UA  (X)".
	 */
	private String getNewUserAgent(String userAgent) {
		String userAgentAdd = getResources().getString(R.string.userAgent);
		StringBuilder sb = new StringBuilder(userAgent);
		sb.append("  ");
		sb.append("(");
		sb.append(userAgentAdd);
		try {
			String currentVersion = getApplicationContext().getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
			int currentBuild = getApplicationContext().getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
			sb.append(",");
			sb.append(currentVersion);
			sb.append(",");
			sb.append(currentBuild);
			sb.append(",");
			sb.append(Locale.getDefault().getLanguage());
		} catch (Exception ex) {
		}
		sb.append(")");
		return sb.toString();
	}

	// XWalkView does not expose its settings, so they are reached through the hidden bridge
	private void setUserAgent() {
		try {
			Method getBridgeMethod = XWalkView.class.getDeclaredMethod("getBridge");
			getBridgeMethod.setAccessible(true);
			
			XWalkViewBridge xWalkViewBridge = (XWalkViewBridge) getBridgeMethod.invoke(webView);
			XWalkSettings xWalkSettings = xWalkViewBridge.getSettings();
			xWalkSettings.setUserAgentString(getNewUserAgent(xWalkSettings.getUserAgentString()));
		} catch (Exception e) {
			// On any reflection failure the web view keeps its default user agent.
			e.printStackTrace();
		}
	}

	private void createAds() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before setContentView inflates the XWalkView, so the preference is already in place
		// when the view is built.
		XWalkPreferences.setValue("animatable-xwalk-view", false);
		
		setContentView(R.layout.activity_main);
		
		webView = findViewById(R.id.xwalkWebView);
		webView.setResourceClient(new ResourceClient(webView, this));
		webView.setUIClient(new UIClient(webView, this));
		
		progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);

		if(savedInstanceState == null) {
			// Uses "&" rather than "?", so app_url is expected to already carry a query string.
			// For example, "...?a=1" becomes "...?a=1&lang=en".
			webView.load(getResources().getString(R.string.app_url)+"&lang="+Locale.getDefault().getLanguage(), null);
		} else {
			webView.restoreState(savedInstanceState);
		}

        setUserAgent();
		
		// "Android" is the global object name that page scripts call.
		webView.addJavascriptInterface(new WebAppInterface(this), "Android");
		
		InstallApk.getInstance().checkForUpdate(this);

		connectionBroadReceiver = new ConnectionBroadReceiver(this);
		registerReceiver(connectionBroadReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		appStorage = new AppStorage(getApplicationContext());
		// globalParams is static and survives recreation of the activity within the process, so a
		// leftover selection is cleared here to stop onPostResume from uploading it.
		ActivityUtil.globalParams.remove(AppConstants.PARAM_SELECTED_FILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			super.onActivityResult(requestCode, resultCode, intent);
			
			if(webView != null) {
				// Forwarded first so the XWalkView can handle results for requests it started
				// itself.
				webView.onActivityResult(requestCode, resultCode, intent);
			}

			// startFileChooser also uses this code, so the return from SelectImageActivity arrives
			// here too. When mUploadMessage is null nothing happens here, and the upload is driven
			// by onPostResume instead.
			if (requestCode == FILECHOOSER_RESULTCODE) {
				if (mUploadMessage != null) {
	                // A cancelled or failed pick still answers the callback with null, which
	                // releases the page's pending chooser.
	                if (resultCode != RESULT_OK) {
	                    mUploadMessage.onReceiveValue(null);
	                }
	
	                if (resultCode == RESULT_OK) {
	                	Uri fileUri = intent != null ? intent.getData() : null;
	                	mUploadMessage.onReceiveValue(fileUri);
	                }
	
	                mUploadMessage = null;
				}
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Activity Result Error:" + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	// returns the current location as a JSON string, with address data when the geocoder finds any
	public String getGpsLocation(boolean refreshData, boolean showSettings, boolean allData) {
		String result = null;
		try {
			StringBuilder stringBuilder = new StringBuilder();

			// The first call only creates the tracker; refreshData has an effect only when a
			// tracker already exists.
			if (gpsTracker == null) {
				gpsTracker = new GPSTracker(this);
			} else {
				if (refreshData) {
					gpsTracker.getGeoLocation();
				}
			}

			if (gpsTracker.canGetLocation()) {
				Geocoder gcd = new Geocoder(getApplicationContext(),
						Locale.getDefault());

				// Asks for at most one address, and only the first entry is ever read.
				List<Address> addresses = gcd.getFromLocation(
						gpsTracker.getLatitude(), gpsTracker.getLongitude(), 1);

				stringBuilder.append("{");
				// Latitude and longitude are written as quoted strings. With no geocoder match the
				// output is, for example, {"latitude":"1.5","longitude":"2.5"}.
				stringBuilder.append("\"latitude\":\""
						+ gpsTracker.getLatitude() + "\",");
				stringBuilder.append("\"longitude\":\""
						+ gpsTracker.getLongitude() + "\"");

				if (addresses.size() > 0) {
					// The "" + concatenation turns a null field into the text "null" before
					// quoting.
					stringBuilder.append(",\"countryCode\":"
							+ JSONObject.quote("" + addresses.get(0).getCountryCode()) + ",");
					stringBuilder.append("\"countryName\":"
							+ JSONObject.quote("" + addresses.get(0).getCountryName()) + ",");

					stringBuilder.append("\"locality\":"
							+ JSONObject.quote("" + addresses.get(0).getLocality()) + ",");
					stringBuilder.append("\"adminArea\":"
							+ JSONObject.quote("" + addresses.get(0).getAdminArea()) + ",");

					String add = "";
					// Joins every address line with a trailing "|"; the lines "A" and "B" give
					// "A|B|".
					for (int i = 0; i <= addresses.get(0)
							.getMaxAddressLineIndex(); i++) {
						add += addresses.get(0).getAddressLine(i) + "|";
					}
					stringBuilder.append("\"address\":" + JSONObject.quote(add));

					if (allData) {
						stringBuilder.append(",\"allData\":"
								+ JSONObject.quote(addresses.get(0).toString()));
					}
				}
				stringBuilder.append("}");
			} else {
				if (showSettings) {
					gpsTracker.showSettingsAlert();
				}
				// The tracker is dropped so the next call builds a new one. The builder is still
				// empty here, so the method returns "".
				gpsTracker = null;
			}
			result = stringBuilder.toString();
		} catch (Exception e) {
			// On any exception, for example from the geocoder, the exception text is returned in
			// place of JSON, so callers must tell the two apart.
			result = e.toString();
		}
		return result;
	}

	public void startFileChooser(final String profileId, final String fileUploadId, final String source) {
		try {

			// imageSource is kept for endFileUpload. The same value goes to SelectImageActivity as
			// selectType, which acts on "C", "F" and "E".
			imageSource = source;
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressBar.setVisibility(View.INVISIBLE);
					ActivityUtil.globalParams
							.remove(AppConstants.PARAM_SELECTED_FILE);
					// The ids are stored before launching so they are present when onPostResume
					// runs after the file comes back.
					ActivityUtil.globalParams.put(AppConstants.PARAM_PROFILE_ID,
							profileId);
					ActivityUtil.globalParams.put(AppConstants.PARAM_FILEUPLOAD_ID,
							fileUploadId);

					Intent intent = new Intent(MainActivity.this, SelectImageActivity.class);
					intent.putExtra("selectType", source);
					
					startActivityForResult(intent, FILECHOOSER_RESULTCODE);					
				}
			});
						
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"startFileChooser:" + e.getMessage(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
	}

	public void startMainActivityForResult(final Intent intent, final int requestCode)
	{
		try {
			// The try covers only posting the runnable; an exception from startActivityForResult
			// inside run is not caught here.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startActivityForResult(intent, requestCode);					
				}
			});
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"startFileChooserActivity:" + e.getMessage(),
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			// Refresh and back are done by script inside the page, not through XWalkView
			// navigation.
			webView.load("javascript:window.location.reload();", null);
			break;
		case R.id.action_back:
			webView.load("javascript:history.go(-1);", null);
			break;
		case R.id.action_exit:
			MainActivity.this.finish();
			System.exit(0);
			break;
		default:
			break;
		}
	
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void reload() {
		// IConnectionCallback hook that reloads GlobalState.lastUrl.
		webView.load(GlobalState.lastUrl, null);
	}

	/**
	 * Empties mnLayout, clears the cache, pauses timers and drops the reference. Code that uses
	 * webView without a null check, such as onPause or evaluateJavaScript, relies on this not
	 * having run yet.
	 */
	public void destroyWebView() {
		((RelativeLayout) findViewById(R.id.mnLayout)).removeAllViews();
		
		if (webView != null) {
			webView.clearCache(true);
			webView.pauseTimers();
			webView = null;
		}
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		destroyWebView();
	}

	@Override
	public File getCacheDir() {
		// Returns the application-wide cache directory, which is where checkCacheUpdate keeps its
		// marker file.
		return getApplicationContext().getCacheDir();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		isPaused = true;
		
		webView.resumeTimers();
	}

	@Override
	protected void onResume() {
		super.onResume();

		isPaused = false;
		// Restarts notification numbering, so the next background notification is number 1.
		NotificationAction.getInstance().setNotificationCounter(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(connectionBroadReceiver);

		if(webView != null) {
			webView.onDestroy();
		}
	}

    @Override
    protected void onNewIntent(Intent intent) {
        if(webView != null) {
        	webView.onNewIntent(intent);
        }
    }	
	
	@Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the activity only when there is
        // none.
        if (webView != null && webView.getNavigationHistory().canGoBack()) {
            webView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
        } else {
            super.onBackPressed();
        }
    }
	
	public AppStorage getAppStorage() {
		return appStorage;
	}
	
	public void evaluateJavaScript(String javaScript) {
		webView.evaluateJavascript(javaScript,  new ValueCallback<String>() {

			@Override
			public void onReceiveValue(String value) {
			}
		});
	}
}
