package com.pelviza.dimensions.enterprise.logging;

public interface ILogger
{
	/**
	 * Start tracing on this logger
	 */
	void startTrace(String password);

	/**
	 * Stop tracing on this logger
	 */
	void stopTrace();

	/**
	 * Whether trace file exists
	 * @return true if trace file exists, false otherwise
	 */
	boolean doesTraceFileExist();

	/**
	 * Returns the log trace file path
	 */
	String getTraceFilePath();

	/**
	 * Whether tracing is turned on
	 * @return true if on, false otherwise
	 */
	boolean isTraceOn();

	/**
	 * Masks a string value
	 * @param value
	 * @return the string masked
	 */
	String mask(String value);

	/**
	 * Logs a message.
	 * @param tag the tag to use
	 * @param msg the message to show
	 */
	void wtf(String tag, String msg);
	
	/**
	 * Logs a message.
	 * @param tag the tag to use
	 * @param msg the message to show
	 */
	void v(String tag, String msg);

	/**
	 * Logs a message
	 * @param tag the tag to use
	 * @param msg the message to show
	 */
	void i(String tag, String msg);

	/**
	 * Logs a message.
	 * @param tag the tag to use
	 * @param msg the message to show
	 */
	void d(String tag, String msg);

	/**
	 * Logs a message.
	 * @param tag the tag to use
	 * @param msg the message to show
	 */
	void w(String tag, String msg);

	/**
	 * Logs a message.
	 * @param tag the tag to use
	 * @param msg the message to show
	 */
	void e(String tag, String msg);

	/**
	 * Logs a message.
	 * @param tag the tag to use
	 * @param msg the message to show
	 * @param t an exception to log information about
	 */
	void e(String tag, String msg, Throwable t);

	String hideUserNamesByPatterns(String patterns,String str);
}
