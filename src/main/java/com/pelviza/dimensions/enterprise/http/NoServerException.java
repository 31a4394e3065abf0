package com.pelviza.dimensions.enterprise.http;

/**
 * Thrown when no server URL is stored to resolve a relative URL against.
 */
public class NoServerException extends Exception {

	public NoServerException(String message) {
		super(message);
	}
}
