package com.pelviza.dimensions.enterprise.message;

/**
 * Message Marker Interface
 * 
 * Messages that are sent through the Publisher must implement this interface.
 *
 */
public interface Message {



}
