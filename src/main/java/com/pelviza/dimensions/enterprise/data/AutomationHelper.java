/*
 * Holds test overrides for Wi-Fi identity, location, location accuracy and an EMM configuration
 * string, all refused when isReleaseBuild is true. handleAutomationValue sends each set command to
 * a setter that maps the values "1" to "3" to fixed presets, and any other value clears that
 * override. Every getter throws unless its flag is set, so callers should check
 * hasAutomationValueSet with the same command first. All state lives in one eagerly created
 * instance that every caller shares.
 */
package com.pelviza.dimensions.enterprise.data;

import com.pelviza.dimensions.enterprise.app.Installation;
import com.pelviza.dimensions.enterprise.app.InstallationFileException;
import com.pelviza.dimensions.enterprise.emm.EMMConstants;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.util.WFDUtils;

public class AutomationHelper {

  private static final String LOG_PREFIX =  "AutomationHelper::";
  /**
   * The getters throw this same message when their override was never set, not only in release
   * builds.
   */
  private static final String ILLEGAL_STATE_EX =  "The current build is a release build, should not be calling AutomationHelper getter methods";

  // commands accepted to query data
  public static final String READ_APP_ID = "READ_APP_ID";

  // commands accepted to set data
  public static final String SET_GEO_LOC = "SET_GEO_LOC";
  public static final String SET_GEO_ACCURACY = "SET_GEO_ACCURACY";
  public static final String SET_WIFI = "SET_WIFI";
  public static final String SET_EMM_DICT = "SET_EMM_DICT";

  /**
   * Created when the class loads; the private constructor makes this the only instance.
   */
  private static final AutomationHelper instance = new AutomationHelper();

  // wifi settings
  private String testSSID = null;
  private String testBSSID = null;
  /**
   * Set only by determineTestWifiValues, and it gates both getAutomationSSID and
   * getAutomationBSSID.
   */
  private boolean testWifi = false;

  // geo location settings
  private double testLatitude = 0;
  private double testLongitude = 0;
  private boolean testGeoLoc = false;

  // geo accuracy settings
  private float testHorizontalAccuracy = -1;
  private boolean testGeoAccuracy = false;

  // emm config dictionary
  private String testEMMConfig = null;
  private boolean testEMM = false;

  // don't allow for direct object creation
  private AutomationHelper() {
  }

  public static AutomationHelper getInstance() {
    return instance;
  }

  /**
   * The release check runs before the command is examined. READ_APP_ID returns the installation
   * id, and every other command returns an empty string. A null command throws
   * NullPointerException from the String switch, and so does a null value for any set command.
   */
  public String handleAutomationValue(String command, String value) {
    if( isReleaseBuild() ) {
      WFDLog.w(LOG_PREFIX + "Trying to set an automation value in a release build. Command: " + command + ", value: " + value);
      throw new IllegalStateException(ILLEGAL_STATE_EX);
    }

    switch (command) {
      case READ_APP_ID:
        return getApplicationId();
      case SET_GEO_LOC:
        determineTestGeoLocationValues(value);
        return "";
      case SET_GEO_ACCURACY:
        determineTestGeoAccuracyValue(value);
        return "";
      case SET_WIFI:
        determineTestWifiValues(value);
        return "";
      case SET_EMM_DICT:
        determineTestEMMConfigValue(value);
        return "";
      // An unknown command returns the same empty string as a successful set, so only the error
      // log tells them apart.
      default:
        WFDLog.e(LOG_PREFIX + "Non-accepted automation command: " + command);
        return "";
    }
  }

  public String getAutomationSSID() {
    // Throws both in release builds and when SET_WIFI was never given a preset from "1" to "3".
    if( isReleaseBuild() || !testWifi ) {
      throw new IllegalStateException(ILLEGAL_STATE_EX);
    }
    return testSSID;
  }

  public String getAutomationBSSID() {
    if( isReleaseBuild() || !testWifi ) {
      throw new IllegalStateException(ILLEGAL_STATE_EX);
    }
    return testBSSID;
  }

  public double getAutomationLatitude() {
    if( isReleaseBuild() || !testGeoLoc ) {
      throw new IllegalStateException(ILLEGAL_STATE_EX);
    }
    return testLatitude;
  }

  public double getAutomationLongitude() {
    if( isReleaseBuild() || !testGeoLoc ) {
      throw new IllegalStateException(ILLEGAL_STATE_EX);
    }
    return testLongitude;
  }

  public float getAutomationHAccuracy() {
    if( isReleaseBuild() || !testGeoAccuracy ) {
      throw new IllegalStateException(ILLEGAL_STATE_EX);
    }
    return testHorizontalAccuracy;
  }

  public String getAutomationEMMConfig() {
    if( isReleaseBuild() || !testEMM ) {
      throw new IllegalStateException(ILLEGAL_STATE_EX);
    }
    return testEMMConfig;
  }

  /**
   * Returns false in release builds and for any command without a flag, including READ_APP_ID,
   * which also logs an error.
   */
  public boolean hasAutomationValueSet(String command) {
    if( !isReleaseBuild() ) {

      switch( command ) {
        case SET_WIFI:
          return testWifi;
        case SET_GEO_LOC:
          return testGeoLoc;
        case SET_GEO_ACCURACY:
          return testGeoAccuracy;
        case SET_EMM_DICT:
          return testEMM;
        default:
          WFDLog.e(LOG_PREFIX + "No automation value set for command: " + command);
          break;
      }
    }

    return false;
  }

  private void determineTestWifiValues(String value) {
    // The flag is raised before the switch, and only the default branch lowers it. For example,
    // "2" gives ssidtwo with BSSID 02:02:02:02:02:02, while "4" nulls both and leaves testWifi
    // false.
    testWifi = true;
    switch(value) {
      case "1": {
        testSSID = "ssidone";
        testBSSID = "01:01:01:01:01:01";
        break;
      }
      case "2": {
        testSSID = "ssidtwo";
        testBSSID = "02:02:02:02:02:02";
        break;
      }
      case "3": {
        testSSID = "ssidthree";
        testBSSID = "03:03:03:03:03:03";
        break;
      }
      default: {
        testSSID = null;
        testBSSID = null;
        testWifi = false;
        break;
      }
    }
  }

  /**
   * The default branch clears the accuracy flag as well as the location flag, but it leaves the
   * old latitude and longitude in place. The getters refuse to return them while testGeoLoc is
   * false.
   */
  private void determineTestGeoLocationValues(String value) {
    testGeoLoc = true;
    switch(value) {
      case "1": {
        testLatitude = 41.11111111;
        testLongitude = -41.11111111;
        break;
      }
      case "2": {
        testLatitude = 42.222222;
        testLongitude = -42.222222;
        break;
      }
      case "3": {
        testLatitude = 43.333333;
        testLongitude = -43.333333;
        break;
      }
      default: {
        testGeoLoc = false;
        testGeoAccuracy = false;
        break;
      }
    }
  }

  /**
   * "1", "2" and "3" set the accuracy to 10, 100 and 250; any other value lowers the flag and
   * keeps the previous number.
   */
  private void determineTestGeoAccuracyValue(String value) {
    testGeoAccuracy = true;
    switch(value) {
      case "1": {
        testHorizontalAccuracy = 10;
        break;
      }
      case "2": {
        testHorizontalAccuracy = 100;
        break;
      }
      case "3": {
        testHorizontalAccuracy = 250;
        break;
      }
      default: {
        testGeoAccuracy = false;
        break;
      }
    }
  }

  /**
   * Builds a JSON object string whose keys come from EMMConstants. "1" holds only the server URL
   * key, and "2" and "3" add the organizational-device key with the quoted strings "false" and
   * "true", not JSON booleans.
   */
  private void determineTestEMMConfigValue(String value) {
    testEMM = true;
    switch (value) {
      case "1": {
        testEMMConfig = "{\"" + EMMConstants.Companion.getEMM_SERVER_URL_BUNDLE_KEY() + "\":\"https://adsi.maybe.noti\"}";
        break;
      }
      case "2": {
        testEMMConfig =  "{\"" + EMMConstants.Companion.getEMM_SERVER_URL_BUNDLE_KEY() + "\":\"https://adsi.maybe.noti\"," +
                "\"" + EMMConstants.Companion.getEMM_IS_ORGANIZATIONAL_DEVICE() + "\":\"false\"}";
        break;
      }
      case "3": {
        testEMMConfig =  "{\"" + EMMConstants.Companion.getEMM_SERVER_URL_BUNDLE_KEY() + "\":\"https://adsi.maybe.noti\"," +
                "\"" + EMMConstants.Companion.getEMM_IS_ORGANIZATIONAL_DEVICE() + "\":\"true\"}";
        break;
      }
      default: {
        testEMMConfig = null;
        testEMM = false;
        break;
      }
    }
  }

  /**
   * Writes at error level, and only when isReleaseBuild is false.
   */
  public void automationLog(String msg) {
    if (!isReleaseBuild())
      WFDLog.e(LOG_PREFIX + msg);
  }

  /**
   * Reads both build-config values on every call. A build counts as release only when BUILD_TYPE
   * equals exactly "release" and IS_AUTOMATION_BUILD is false, so a release build with that flag
   * true accepts every override above.
   */
  public boolean isReleaseBuild() {
    String buildtype = WFDUtils.getBuildConfigStringProp("BUILD_TYPE");
    boolean isAutomationBuild = WFDUtils.getBuildConfigBooleanProp("IS_AUTOMATION_BUILD");

    return "release".equals(buildtype) && !isAutomationBuild;
  }

  /**
   * Returns an empty string, not null, when the installation id cannot be read.
   */
  protected String getApplicationId() {
    try {
      return Installation.getId( WFDUtils.getInstance().getAppContext() );
    }
    catch (InstallationFileException ex) {
      WFDLog.e(LOG_PREFIX + "There was an error reading the UUID", ex);
    }
    return "";
  }
}
