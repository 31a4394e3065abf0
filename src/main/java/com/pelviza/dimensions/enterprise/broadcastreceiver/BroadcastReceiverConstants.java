package com.pelviza.dimensions.enterprise.broadcastreceiver;

/**
 * Action names and extra keys shared by the senders and receivers of app broadcasts. Each value is
 * namespaced under the app package. Intents are matched on these exact strings, so changing a
 * value breaks any sender or filter that still uses the old text.
 */
public final class BroadcastReceiverConstants {

  /**
   * This class only holds constants and is never instantiated.
   */
  private BroadcastReceiverConstants() {

  }

  /** This constant defines the ACTION_LAUNCH_APP constant used to launch the app via a broadcast receiver.  */
  public static final String ACTION_LAUNCH_APP = "com.pelviza.dimensions.enterprise.LAUNCH_APP";

  /** This constant defines the EXTRA_PERSON_ID constant used to pass in the person id for a login. */
  public static final String EXTRA_PERSON_ID = "com.pelviza.dimensions.enterprise.PERSON_ID";

  /** This constant defines the EXTRA_TENANT_ID constant used to pass in the tenant id for a login. */
  public static final String EXTRA_TENANT_ID = "com.pelviza.dimensions.enterprise.TENANT_ID";

  /** This constant defines the EXTRA_POST_APP_LOGIN constant used to pass in the info for a post app login process. */
  public static final String EXTRA_POST_APP_LOGIN = "com.pelviza.dimensions.enterprise.POST_APP_LOGIN";

  /** This constant defines the EXTRA_POST_OAUTH_LOGIN constant used to pass in the info for a post oauth login process. */
  public static final String EXTRA_POST_OAUTH_LOGIN = "com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN";

  /** This constant defines the ACTION_OAUTH_FOR_NOTIFICATION_ACTION constant used to start the oauth process flow for a notification action. */
  public static final String ACTION_OAUTH_FOR_NOTIFICATION_ACTION =
          "com.pelviza.dimensions.enterprise.OAUTH_FOR_NOTIFICATION_ACTION";

  /** This constant defines the ACTION_NOTIFICATION_NAVIGATION constant used to start the process flow for a navigation to a specific notification. */
  public static final String ACTION_NOTIFICATION_NAVIGATION =
          "com.pelviza.dimensions.enterprise.NOTIFICATION_NAV";

  /** This constant defines the ACTION_NOTIFICATION_ACTION constant used to start the actual notification action process flow. */
  public static final String ACTION_NOTIFICATION_ACTION =
          "com.pelviza.dimensions.enterprise.NOTIFICATION_ACTION";

  /** This constant defines the EXTRA_NOTIFICATION_TITLE constant used to pass in the title text for a notification. */
  public static final String EXTRA_NOTIFICATION_TITLE =
          "com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE";

  /** This constant defines the EXTRA_NOTIFICATION_ID constant used to pass in the id for a notification. */
  public static final String EXTRA_NOTIFICATION_ID =
          "com.pelviza.dimensions.enterprise.NOTIFICATION_ID";

  /** This constant defines the EXTRA_ACTION_PAYLOAD constant used to pass in the payload for a notification action. */
  public static final String EXTRA_ACTION_PAYLOAD =
          "com.pelviza.dimensions.enterprise.ACTION_PAYLOAD";

  /** This constant defines the EXTRA_ACTION_DISPLAY_NAME constant used to pass in the display name for a notification action. */
  public static final String EXTRA_ACTION_DISPLAY_NAME =
          "com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME";
}
