/*
 * Checked exception for rejected arguments; the no-argument form carries a generic message.
 */
package com.gm.analytics.core;

public class InvalidArgumentException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidArgumentException() {
        super("invalid argument exception");
    }
    
    public InvalidArgumentException(String message)
    {
        super(message);
    }
}
