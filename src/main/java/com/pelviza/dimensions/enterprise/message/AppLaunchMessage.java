package com.pelviza.dimensions.enterprise.message;

/**
 * App Launch Message
 *
 * Encapsulates information about when the application was launched.   Information is
 * included for both clock time and uptime clock time.
 *
 */
public class AppLaunchMessage implements Message {

	private long launchTimeClockMS;
	private long launchTimeUptimeClockMS;
	
	
	/**
	 * Both values record one launch moment on two clocks. A later uptime reading minus
	 * launchTimeUptimeClockMS gives the time elapsed since launch.
	 */
	public AppLaunchMessage(long launchTimeClockMS, long launchTimeUptimeClockMS) {
		this.launchTimeClockMS = launchTimeClockMS;
		this.launchTimeUptimeClockMS = launchTimeUptimeClockMS;
	}
	
	
	public long getLaunchTimeClockMS() {
		return launchTimeClockMS;
	}
	
	
	public long getLaunchTimeUptimeClockMS() {
		return launchTimeUptimeClockMS;
	}
}
