package com.gm.analytics.core;

import java.util.ArrayList;
import java.util.List;

/**
 * helper for json deserialization and serialization.
 */
public class AppGSONSerializerHelper {

  /*
   * fields
   */
  private String app = null;
  private String appID = null;
  private String appV = null;
  /**
   * Starts empty. addEvent appends in call order and accepts null.
   */
  private List<Event> events = new ArrayList<Event>();
  
  /**
   * constructor for building up events to be added to.
   * @param app
   * @param appID
   * @param appV
   * @throws InvalidArgumentException
   */ 
  AppGSONSerializerHelper(String app, String appID, String appV) throws InvalidArgumentException {
    // All three identifiers are required, and a null is rejected before any field is set.
    if(app == null) {
      throw new InvalidArgumentException("app is not defined");
    }
    if(appID == null) {
      throw new InvalidArgumentException("appID is not defined");
    }
    if(appV == null) {
      throw new InvalidArgumentException("appV is not defined"); 
    }
    this.app = app;
    this.appID = appID;
    this.appV = appV;
  }
  
  /**
   * adds the event to the contruct. 
   * @param event
   */
  public void addEvent(Event event){
    events.add(event);
  }
}
