/*
 * Keeps one lazily created shared instance whose counter numbers the notifications shown for
 * MainActivity. Each showNotification call increments the counter, posts under that value as both
 * id and badge number, and cancels the previous id, so only the newest stays visible.
 * MainActivity.onResume resets the counter to 0.
 */
package com.caldatix.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.caldatix.misc.ActivityUtil;

public class NotificationAction {
	/**
	 * Creation is not synchronized; callers reach it on the UI thread through MainActivity.
	 */
	static NotificationAction notificationAction = null;
	int notificationCounter = 0;
	
	public static NotificationAction getInstance() {
		if (notificationAction == null) {
			notificationAction = new NotificationAction();
		}
		return notificationAction;
	}
	
	public void showNotification(final MainActivity mainActivity, final String title, final String text, 
			final String smallIcon, final String largeIconUrl) {
		try {
		
			notificationCounter++;
			
			// Tapping the notification reopens MainActivity.
			PendingIntent pi = PendingIntent
					.getActivity(mainActivity, 0, new Intent(mainActivity, MainActivity.class), 0);
			
			Notification notification = new NotificationCompat.Builder(mainActivity)
					.setTicker(title)
					.setSmallIcon(ActivityUtil.getInstance().getDrawable(mainActivity.getApplicationContext(), smallIcon))
					.setLargeIcon(ActivityUtil.getInstance().getBitmapFromURL(largeIconUrl)) 
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(pi)
					.setAutoCancel(true)
					.setNumber(notificationCounter)
					.setLights(Color.GREEN, 1000, 1000)
					.build();
			
			NotificationManager notificationManager = 
					(NotificationManager)mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// With the counter at 2, this cancels id 1 and posts id 2 with number 2.
			notificationManager.cancel(notificationCounter-1);
			notificationManager.notify(notificationCounter, notification);
		
		} catch(Exception e) {
			Toast.makeText(mainActivity.getApplicationContext(),
					"showNotification:" + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}
	
    public void setNotificationCounter(int nc) {
    	notificationCounter = nc;
    }
}
