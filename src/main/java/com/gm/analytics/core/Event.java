package com.gm.analytics.core;

public class Event {

  // short field names are the serialized json keys
  private String e = null;
  private String p = null;
  private Long t = null;
  private String sid = null;
  
  /**
   * instance field creation for the event to store. 
   * 
   * @param eventName
   *    the event name.
   * @param data
   *    data associated with this event.
   * @param timestamp
   *    the timestamp as a Long object in milliseconds.
   * @param sid
   */
  public Event(String eventName, String data, Long timestamp, String sid) throws InvalidArgumentException {
	  // Reads the static format set by the latest AnalyticsEventManager constructor, and a sid is
	  // accepted only under format 2. Before any manager is built the format is 1.
	  if(sid != null && (AnalyticsEventManager.getVersion() == 1)) {
		  throw new InvalidArgumentException("attempt to use message format for version 1. sid requires guid and clientVersion.");
	  }
	  // A null name throws NullPointerException, not InvalidArgumentException.
	  if (eventName == null) {
      throw new NullPointerException("argument event is null, missing event name");
    }
    this.e = eventName;
    // Null data becomes the text "no data", and a null timestamp becomes the time of construction.
    this.p = data == null ? "no data" : data;
    this.sid = sid;
    if(timestamp == null) {
      this.t = System.currentTimeMillis();
    }else {
      this.t = timestamp;
    }
  }
  
  
  public String getSid() {
	  return sid;
  }
  
  /**
   * sets the event name, data and timestamp.
   * 
   * @param eventName
   */
  public Event(String eventName, String data, Long timestamp) throws InvalidArgumentException {
    this(eventName, data, timestamp, null);
  }
  
  /**
   * sets the event name, data and current timestamp.
   * 
   * @param eventName
   */
  public Event(String eventName, String data) throws InvalidArgumentException {
    this(eventName, data, null);
  }
  
  /**
   * sets the event name, data to be empty and current timestamp.
   * 
   * @param eventName
   */
  public Event(String eventName) throws InvalidArgumentException {
    // Passes no sid, so this never fails the format check.
    this(eventName, null, null);
  }
}
