/*
 * Binds one Event to the app name, id and version it came from. The constructor rejects a null in
 * any of the four values.
 */
package com.gm.analytics.core;

public class EventMessage {

	/**
	 * These field names are the JSON keys that cacheCollector writes and loadCache reads, so
	 * renaming them breaks existing cache files.
	 */
	private String mAppName;
	private String mAppVersion; 
	private String mAppId; 
	private Event mEvent;
	
	
	public String getAppName() {
		return mAppName;
	}
	
	public String getAppVersion() {
		return mAppVersion;
	}

	public String getAppId() {
		return mAppId;
	}
	
	public Event getEvent() {
		return mEvent;
	}
	
	/**
	 * Checks run in the order appName, appVersion, event, appId, and the first null throws a plain
	 * Exception.
	 */
	public EventMessage(String appName, String appId, String appVersion, Event e) throws Exception{
		if (appName == null) {
			throw new Exception("invalid appName parameter can't be null");
		}
		
		if(appVersion == null){
			throw new Exception("appVersion parameter can't be null");
		}
		
		if(e == null){
			throw new Exception("event can't be null");
		}
		
		if(appId == null){
			throw new Exception("app id can't be null");
		}
		
		mAppName = appName;
		mAppVersion = appVersion; 
		mEvent = e;
		mAppId = appId;
		
	}

}
