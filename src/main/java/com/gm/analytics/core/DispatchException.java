/*
 * Checked exception for dispatch failures, with either a default message or one from the caller.
 */
package com.gm.analytics.core;

public class DispatchException extends Exception {

  private static final long serialVersionUID = 1L;

  public DispatchException() {
    super("dispatch internal failure");
  }

  public DispatchException(String message) {
    super(message);
  }
}
