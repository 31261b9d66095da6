/*
 * Reads a location from the last fixes Android already holds, without requesting new updates. The
 * constructor runs getGeoLocation once. It checks the GPS provider, then the network provider:
 * canGetLocation becomes true if either is enabled, and the first non-null fix sets latitude and
 * longitude. When no fix is found, both keep their previous values, 0 at first.
 */
package com.caldatix.misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.caldatix.activity.MainActivity;

public class GPSTracker {
	private final MainActivity mainActivity;
	private boolean canGetLocation = false;
	private double latitude = 0;
	private double longitude = 0;

	public GPSTracker(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		getGeoLocation();
	}

	// reads the last known location of each enabled provider, the GPS one first
	public Location getGeoLocation() {
		LocationManager locationManager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		// Reset on each call, so disabling both providers after an earlier success reports false
		// again.
		canGetLocation = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				canGetLocation = true;
				// A GPS fix wins; the network provider is asked only when GPS gave none, though it
				// still counts towards canGetLocation.
				if (location == null) {
					location = locationManager.getLastKnownLocation(provider);
				}
			}
		}
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		return location;
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void showSettingsAlert() {
		// Dialogs must be shown on the main thread, so this may be called from any thread, such as
		// a bridge call.
		mainActivity.runOnUiThread(() -> new AlertDialog.Builder(mainActivity)
				.setTitle("Location settings")
				.setMessage("Location is not enabled. Do you want to open the settings?")
				.setPositiveButton("Settings", (dialog, which) -> mainActivity
						.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
				.setNegativeButton("Cancel", null)
				.show());
	}
}
