package com.pelviza.dimensions.enterprise.message;

/**
 * Reboot Message 
 * 
 * Reboot Message encapsulates information about a device reboot.  The reboot message stores the time of the reboot event.
 *
 */
public class RebootMessage implements Message {


	private long rebootTimeMS;
	
	/**
	 * Publisher delivers this only to listeners subscribed to exactly this class.
	 */
	public RebootMessage(long rebootTimeMS) {
		this.rebootTimeMS = rebootTimeMS;
	}
	
	public long getRebootTimeMS() {
		return rebootTimeMS;
	}
}
