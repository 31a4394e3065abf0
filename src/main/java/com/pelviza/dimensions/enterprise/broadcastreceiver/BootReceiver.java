/*
 * When the system boot-completed broadcast arrives, BaseReceiver first initializes WFDUtils with
 * the application context; this receiver then logs the event and broadcasts a RebootMessage
 * stamped with the current wall-clock milliseconds.
 */
package com.pelviza.dimensions.enterprise.broadcastreceiver;

import android.content.Context;
import android.content.Intent;

import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.message.RebootMessage;
import com.pelviza.dimensions.enterprise.util.WFDUtils;

public class BootReceiver extends BaseReceiver {
    private static final String LOG_PREFIX =  "BootReceiver::";

    @Override
    protected boolean intentMatches(Intent intent) {
        return Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
    }

    @Override
    protected void doWork(Context context, Intent intent) {
        WFDLog.i( LOG_PREFIX + "WFD broadcast receiver BOOT_COMPLETED.");
        // This uses WFDUtils.getInstance() directly, not getWFDUtils(), so overriding getWFDUtils
        // in a subclass does not change where this message goes.
        WFDUtils.getInstance().broadcastMessage(new RebootMessage(System.currentTimeMillis()));
    }

}
