package com.gm.analytics.core;

/*
 * basic interface for collection members. Typical implementation
 * will be an HTTP response or connection.
 */
public interface CollectorDispatcher {
  /**
   * contains callback function typically overridden in extended subclasses
   * so the client can onSend to pass data to destination.  This can typically
   * be an HTTP send.
   * @param jsonData
   * @return
   *    if the data was sent.
   */
  public boolean onSend(String jsonData);
}
