package com.pelviza.dimensions.enterprise.notification;

import android.content.Context;

import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.util.WFDUtils;

/**
 * 
 * Utils for local notification.
 * 
 */
public class LocalNotificationUtils {
	final private static String LOG_PREFIX = "LocalNotificationUtils::";
	
	public void createGeneralNotification(Context context, String title, String from, boolean showUnread) {		
		WFDLog.i(LOG_PREFIX + "Creating local notification");
		// Outside the WFD app, callers get an unchecked exception rather than a silent return, so
		// they must be ready to catch it.
		if (!WFDUtils.getInstance().isWFDimensionsApp()) {
			WFDLog.e(LOG_PREFIX + "Local notifications not yet supported outside of WFD app.");
			throw new RuntimeException("Local Notification failure.");
		}
	}
	
}
