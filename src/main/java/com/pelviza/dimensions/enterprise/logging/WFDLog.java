package com.pelviza.dimensions.enterprise.logging;

/**
 * A static class to ease the ability to log messages in a central fashion.  This
 * is what should typically be used in all non-test classes.
 * 
 * Note this class should ONLY delegate and dispatch calls to the logger provided by LogFactory
 * 
 */
public final class WFDLog{

	public static String TAG = "UKGDimensions";
	
	private WFDLog()
	{
		// to hide instantiation
	}
	
	/**
	 * Writes a verbose message.
	 * @param msg
	 */
	public static void v(String msg) {
		getLogger().v(TAG, msg);
	}
	
	/**
	 * Writes an information level message.
	 * @param msg
	 */
	public static void i(String msg) {
		getLogger().i(TAG, msg);
	}

	/**
	 * Writes a debug message.
	 * @param msg
	 */
	public static void d(String msg){
		getLogger().d(TAG, msg);
	}
	
	/**
	 * Writes a warning message.
	 * @param msg
	 */
	public static void w(String msg) {
		getLogger().w(TAG, msg);
	}
	
	/**
	 * Writes an error message.
	 * @param msg
	 */
	public static void e(String msg) {
		getLogger().e(TAG, msg);
	}
	
	/**
	 * Writes an error message with a throwable object, so the Exceptions stack trace can be logged 
	 * @param msg
	 */
	public static void e(String msg, Throwable t) {
		getLogger().e(TAG, msg, t);
	}
	
	/**
	 * Writes an error message for a condition that should never happen.  Means something is drastically wrong
	 * @param msg
	 */
	public static void wtf(String msg) {
		getLogger().wtf(TAG, msg);
	}
	
	public static String mask(String str) {
		return getLogger().mask(str);
	}

	public static String hideUserNamesByPatterns(String pattern,String str) {
		return getLogger().hideUserNamesByPatterns(pattern,str);
	}
	
	private static ILogger getLogger() {
		return LogFactory.getLogger();
	}

}
