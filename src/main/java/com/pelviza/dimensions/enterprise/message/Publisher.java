package com.pelviza.dimensions.enterprise.message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Message Publisher 
 * 
 * The Message Publisher delivers {@link Message} objects to all registered components implementing the
 * {@link Listener} interface that are subscribed for the message type, via the publish method.
 *
 */
public class Publisher {

	// The name of the callback method that {@link Listener} objects must implement to handle each message type.
	private static final String CALLBACK_METHOD_NAME = "onMessage";
	
	/**
	 * Delivery follows registration order. Every method in this class that touches this list holds
	 * the instance lock.
	 */
	List<Listener> listeners;
	
	public Publisher() {
		listeners = new ArrayList<Listener>();
	}
	
	
	/**
	 * Adds a {@link Listener} object as a recipient for {@link Message}s of the types returned by the {@link Listener#getMessageTypes} method.
	 * The Listener implementation must implement the method defined by CALLBACK_METHOD_NAME for each message type that it
	 * supports.
	 *  
	 * @param listener implementation of {@link Listener}
	 */
	public synchronized void addListener(Listener listener) {
		// Validation runs before the add. A listener missing any callback throws
		// IllegalArgumentException and is never registered. A listener already present (by equals)
		// is validated again but not added twice.
		validateListener(listener);
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	
	/**
	 * Removes a {@link Listener} object as a recipient for {@link Message}s.
	 * 
	 * @param listener implementation of {@link Listener}
	 */
	public synchronized void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
	
	/**
	 * Sends supplied {@link Message} to all subscribed {@link Listener} objects.  These objects must implement a callback
	 * method with a name defined by CALLBACK_METHOD_NAME that supports this Message subclass.
	 * 
	 * @param message object implementing the {@link Message} interface
	 */
	public synchronized <M extends Message> void publish(M message) {
		Class<? extends Message> messageType = message.getClass();
		for (Listener listener : listeners) {
			try {
				// Matching is by exact class, so a listener subscribed to a supertype of the
				// message's class does not receive it.
				if (subscribedForMessage(listener, message)) {
					Method callback = getListenerMethodForMessageType(listener, messageType);
					// Failures from lookup or invoke, including exceptions thrown by the callback,
					// are caught per listener. One failing listener does not stop delivery to the
					// rest.
					callback.invoke(listener, message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}

	
	/*
	 * Validates that the callback method based on the supplied listeners message types exists
	 */
	private <M extends Message> void validateListener(Listener listener) {
		for (Class<? extends Message> messageType : listener.getMessageTypes()) {
			try {
				getListenerMethodForMessageType(listener, messageType);
			} catch (NoSuchMethodException e) {
				String errorMessage = "Listener cannot be registered.  It does not implement the method: + "
						+ CALLBACK_METHOD_NAME + "(" + messageType.getSimpleName() + ")";
				throw new IllegalArgumentException(errorMessage);
			}
		}
	}
	
	
	/*
	 * Returns the associated callback method for the supplied message type.
	 * Callback method names are defined by CALLBACK_METHOD_NAME 
	 */
	private Method getListenerMethodForMessageType(Listener listener, Class<? extends Message> messageType) throws NoSuchMethodException {
		// getDeclaredMethod only finds a method declared on the listener's own class, not an
		// inherited one, and its parameter type must equal messageType exactly.
		return listener.getClass().getDeclaredMethod(CALLBACK_METHOD_NAME, messageType);
	}

	
	/*
	 * Determines that a Listener should receive the supplied message based on the registered message type.
	 */
	private <M extends Message> boolean subscribedForMessage(Listener listener, M message) {
		Class<?> messageType = message.getClass();
		for (Class<? extends Message> subscribedType : listener.getMessageTypes()) {
			if (subscribedType.equals(messageType)) {
				return true;
			}			
		}
		return false;
	}
}
