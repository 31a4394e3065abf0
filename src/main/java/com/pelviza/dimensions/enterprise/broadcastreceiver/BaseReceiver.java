package com.pelviza.dimensions.enterprise.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelviza.dimensions.enterprise.util.WFDUtils;

public abstract class BaseReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Only a matching intent initializes WFDUtils with the application context, and that happens
    // before doWork, so subclasses can rely on it.
    if (intentMatches(intent)) {
      getWFDUtils().initialize(context.getApplicationContext());
      doWork(context, intent);
    }
  }

  protected WFDUtils getWFDUtils() {
    return WFDUtils.getInstance();
  }

  /** Does the given intent work for this receiver? */
  protected abstract boolean intentMatches(Intent intent);

  /** Executes work for the given context and intent. */
  protected abstract void doWork(Context context, Intent intent);
}
