/*
 * Posts one local notification that opens the app's launch activity when tapped.
 * createGeneralNotification reads the channel name, description, icon and subtext from app
 * resources through ResourceUtils and registers the channel on Android 8.0 and later. It takes
 * both the pending-intent request code and the notification id from DBMgr counters, so each call
 * shows a separate notification instead of replacing an earlier one.
 */
package com.pelviza.dimensions.enterprise.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.util.ResourceUtils;
import com.pelviza.dimensions.enterprise.util.WFDUtils;

/**
 * 
 * Utils for local notification.
 * 
 */
public class LocalNotificationUtils {
	final private static String LOG_PREFIX = "LocalNotificationUtils::";
	
	/**
	 * Posts a notification with the title and text given; tapping it opens the app. showUnread makes
	 * it alert the user, otherwise it is posted quietly.
	 */
	public void createGeneralNotification(Context context, String title, String text, boolean showUnread) {		
		WFDLog.i(LOG_PREFIX + "Creating local notification");
		// Fails before any system service is touched, so nothing is posted when this check fails.
		if (!WFDUtils.getInstance().isWFDimensionsApp()) {
			WFDLog.e(LOG_PREFIX + "Local notifications not yet supported outside of WFD app.");
			throw new RuntimeException("Local Notification failure.");
		}
		ResourceUtils resources = new ResourceUtils();
		String channelName = resources.getStringResource(context, "default_notification_channel_name", "");
		// Channels exist only from API 26. Creating a channel again with the same id is allowed,
		// so this runs on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(resources.getStringResource(context, "default_notification_channel_description", ""));
			context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
		DBMgr dbMgr = DBMgr.getInstance();
		Intent openApp = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// A fresh request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT cannot
		// overwrite an earlier notification's intent. FLAG_IMMUTABLE is required for apps
		// targeting Android 12 and later.
		PendingIntent onTap = PendingIntent.getActivity(context, dbMgr.getAndIncrementPendingIntentID(), openApp,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Priority takes effect only below API 26, where channels do not apply. On newer devices
		// the channel's default importance governs instead.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName)
				.setSmallIcon(resources.getResourceId(context, "notification_icon", ResourceUtils.ResourceType.DRAWABLE))
				.setContentTitle(title)
				.setContentText(text)
				.setSubText(resources.getStringResource(context, "notification_tap_to_open", ""))
				.setContentIntent(onTap)
				.setAutoCancel(true)
				.setPriority(showUnread ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW)
				.setOnlyAlertOnce(!showUnread);
		NotificationManagerCompat.from(context).notify(dbMgr.getAndIncrementNotificationID(), builder.build());
	}
	
}
