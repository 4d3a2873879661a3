/*
 * Checked exception for an operation that cannot be performed; the no-argument form supplies a
 * default message.
 */
package com.gm.analytics.core;

/**
 * Operation could not be performed
 * 
 * 
 */
public class InvalidOperationException extends Exception { 
	private static final long serialVersionUID = 1L;

	public InvalidOperationException() {
        super("the requested operation could not be performed.");
    }
    
    public InvalidOperationException(String message)
    {
        super(message);
    }
}
