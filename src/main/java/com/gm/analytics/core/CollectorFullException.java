package com.gm.analytics.core;

/**
 * exception to throw when a the event collector is full 
 * and the event could not be added.
 */
public class CollectorFullException extends Exception{
 
	private static final long serialVersionUID = 1L;

	/**
	 * AnalyticsEventManager.enqueue catches this to move on to the next collector.
	 */
	public CollectorFullException() {
		super("collector is full!");
	}
	
	public CollectorFullException(String message) {
		super(message);
	}
}
