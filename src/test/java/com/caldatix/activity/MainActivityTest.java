package com.caldatix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.caldatix.conn.ConnectionBroadReceiver;
import com.caldatix.conn.GlobalState;

import io.gonative.android.qplnl.R;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xwalk.core.XWalkView;

public class MainActivityTest extends AppTestBase {
	/**
	 * The launch must load exactly this address, query included.
	 */
	static final String PAGE = "http://localhost:8765/index.html?app=qplnl&lang=en";

	@Test
	public void launchLoadsTheAppWithUserAgentBridgeAndReceiver() {
		XWalkView webView = launch().get().getWebView();
		assertEquals(PAGE, webView.getUrl());
		assertTrue(webView.getUserAgentString().endsWith("  (qplnl-android,1.0,1,en)"));
		assertTrue(webView.interfaces.get("Android") instanceof WebAppInterface);
		// Registration happens on the application, so the receiver is looked up among the
		// application's receivers.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(wrapper -> wrapper.broadcastReceiver instanceof ConnectionBroadReceiver));
	}

	@Test
	public void menuRefreshesGoesBackAndExits() {
		MainActivity activity = launch().get();
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		shadowOf(activity).clickMenuItem(R.id.action_back);
		assertEquals("[window.location.reload();, history.go(-1);]", activity.getWebView().scripts.toString());
		// Permits everything but turns System.exit into an exception, so exit status 0 can be
		// asserted without stopping the JVM. It is removed in finally so other tests run without
		// it.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			shadowOf(activity).clickMenuItem(R.id.action_exit);
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// Still true after the exit attempt, so the activity finishes before exiting.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyGoesBackInTheWebViewThenLeaves() {
		MainActivity activity = launch().get();
		// Two history entries: the first back press moves within the web view, and the second,
		// with nothing left to go back to, finishes the activity.
		activity.getWebView().load("http://localhost:8765/second.html", null);
		activity.onBackPressed();
		assertEquals(PAGE, activity.getWebView().getUrl());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreateKeepsThePageAndItsHistory() {
		ActivityController<MainActivity> controller = launch();
		controller.get().getWebView().load("http://localhost:8765/second.html", null);
		// The recreated activity must restore the page and its back history. It must also leave
		// exactly one receiver registered, not one per instance.
		XWalkView webView = controller.recreate().get().getWebView();
		assertEquals("http://localhost:8765/second.html", webView.getUrl());
		assertTrue(webView.getNavigationHistory().canGoBack());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void reconnectReloadsTheLastUrlOnlyAfterALoss() {
		MainActivity activity = launch().get();
		Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// A connected broadcast with no earlier loss must not reload, so history stays at one
		// entry.
		activity.sendBroadcast(connected);
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(activity.getWebView().getNavigationHistory().canGoBack());
		activity.sendBroadcast(new Intent(connected).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		activity.sendBroadcast(connected);
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.getWebView().getNavigationHistory().canGoBack());
		assertEquals(GlobalState.lastUrl, activity.getWebView().getUrl());
	}

	@Test
	public void launchInstallsOnlyANewerVersion() throws Exception {
		// versionCode 1 matches the installed build. The check runs on a background thread with no
		// completion signal, so the test sleeps before asserting that nothing started.
		Files.write(new File(folder, "app-2.apk").toPath(), "APK".getBytes());
		Files.write(new File(folder, "update.properties").toPath(), "versionCode=1\napk=app-2.apk\n".getBytes());
		MainActivity current = launch().get();
		Thread.sleep(1000);
		shadowOf(current.getMainLooper()).idle();
		assertNull(shadowOf(current).getNextStartedActivity());

		// Raising the number to 2 must download app-2.apk. The installer intent must point at a
		// file holding exactly the served bytes.
		Files.write(new File(folder, "update.properties").toPath(), "versionCode=2\napk=app-2.apk\n".getBytes());
		MainActivity older = launch().get();
		Intent[] installer = new Intent[1];
		assertTrue(waitFor(() -> (installer[0] = shadowOf(older).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		Uri apk = installer[0].getData();
		assertEquals("APK", new String(Files.readAllBytes(new File(apk.getPath()).toPath())));
	}
}
