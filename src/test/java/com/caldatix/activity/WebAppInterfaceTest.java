/*
 * Checks each bridge call through the object the page sees. Notifications appear only while paused
 * and merge into one counted notification. gotoUrl opens an outside viewer. Location comes from
 * the providers, or the settings prompt appears. The cache is cleared only for a later date.
 * Stored values persist. A script is handed to the page.
 */
package com.caldatix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import io.gonative.android.qplnl.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

public class WebAppInterfaceTest extends AppTestBase {
	@Test
	public void notificationsOnlyWhileInTheBackground() throws Exception {
		// Serving the launcher icon gives largeIconUrl a real image to download.
		Files.copy(new File("src/main/res/drawable/ic_launcher.png").toPath(), new File(folder, "icon.png").toPath());
		ActivityController<MainActivity> controller = launch();
		WebAppInterface bridge = bridge(controller.get());
		NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		String icon = "http://localhost:8765/icon.png";
		// While the activity is resumed, nothing is posted.
		bridge.showNotification("Title", "Text", "ic_launcher", icon);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
		controller.pause();
		// Two calls while paused give one notification with number 2, so the second updates the
		// first.
		bridge.showNotification("Title", "Text", "ic_launcher", icon);
		bridge.showNotification("Title", "Text", "ic_launcher", icon);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(2, notification.number);
		assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
		// The small icon's name is resolved to the drawable resource of that name.
		assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
		controller.resume();
		// Resuming resets NotificationAction's counter to 0.
		assertEquals(0, NotificationAction.getInstance().notificationCounter);
	}

	@Test
	public void gotoUrlOpensTheUrlOutside() {
		MainActivity activity = launch().get();
		bridge(activity).gotoUrl("http://localhost:8765/other.html");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost:8765/other.html", intent.getDataString());
	}

	@Test
	public void locationFromTheProvidersOrTheSettingsAlert() {
		MainActivity activity = launch().get();
		ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers disabled the result is empty, and showSettings true brings up the
		// alert. Its positive button opens the location settings.
		assertEquals("", bridge(activity).getGpsLocation(false, true, false));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(52.5);
		location.setLongitude(13.25);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		// Values come back as JSON strings, here 52.5 and 13.25 from the network fix.
		assertEquals("{\"latitude\":\"52.5\",\"longitude\":\"13.25\"}", bridge(activity).getGpsLocation(false, true, false));
		location.setLatitude(48.0);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		// refreshData true reads the provider again, picking up the changed latitude 48.0.
		assertTrue(bridge(activity).getGpsLocation(true, true, false).startsWith("{\"latitude\":\"48.0\""));
	}

	@Test
	public void cacheIsClearedOnlyForANewerDate() {
		MainActivity activity = launch().get();
		WebAppInterface bridge = bridge(activity);
		// Dates are day first. The first date clears the cache, and the same date again does not.
		assertTrue(bridge.checkCacheUpdate("01/01/2020 00:00:00"));
		assertFalse(bridge.checkCacheUpdate("01/01/2020 00:00:00"));
		assertTrue(bridge.checkCacheUpdate("01/01/2100 00:00:00"));
		// 31/12/2099 is earlier than the stored 01/01/2100, so the cache is not cleared. That
		// leaves two clears in all.
		assertFalse(bridge.checkCacheUpdate("31/12/2099 00:00:00"));
		assertEquals(2, activity.getWebView().cacheClears);
		// A date in another format gives false and a toast starting "checkCacheUpdate:".
		assertFalse(bridge.checkCacheUpdate("2100-01-01"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("checkCacheUpdate:"));
	}

	@Test
	public void storedValuesOutliveTheActivity() {
		bridge(launch().get()).setValue("name", "value");
		// A second activity reads what the first stored.
		assertEquals("value", bridge(launch().get()).getValue("name"));
	}

	@Test
	public void evaluateJavaScriptHandsTheScriptToThePage() {
		MainActivity activity = launch().get();
		activity.evaluateJavaScript("showResult(1);");
		assertEquals("[showResult(1);]", activity.getWebView().scripts.toString());
	}
}
