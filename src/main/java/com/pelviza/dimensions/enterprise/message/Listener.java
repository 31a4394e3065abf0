package com.pelviza.dimensions.enterprise.message;

import java.util.List;

/** 
 * Message Listener Interface
 * 
 * Components implementing Listener - receive and handle messages that are sent through a Publisher,
 *  as long as the listener subscribes for that message type by returning that message type in the list returned by 
 * 'getMessageTypes'.
 * 
 * To implement a Listener:
 * 1.   Implement the Listener Interface
 * 2.   Make sure that the getMessageTypes method returns a list of the message types that you wish to handle.
 * 3.   Add a callback method for each supported message type.  The name of each callback method must be 'onMessage' and have a
 *      parameter of the Message Type that the listener handles. (The messages that your listener handles are types that 
 *      implement Message)
 *
 */
public interface Listener {
	
	/**
	 * Returns the Message Types that this Listener is subscribed to.
	 * 
	 * @return List of Classes that implement Messages to which this Listener is subscribed.
	 */
	public abstract List<Class<? extends Message>> getMessageTypes();
	
}
