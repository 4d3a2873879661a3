/*
 * Builds the root payload, made of device identity fields and an ordered list of app helpers. It
 * serializes itself with a Gson instance that uses EventCollectorSerializer for the root and
 * EventSerializer for Event values.
 */
package com.gm.analytics.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * EventCollector gson serialization helper
 * 
 * 
 */
public class EventCollectorGSONSerializerHelper {

	private String deviceId = null;
	private String framework = null;
	private String vinPart = null;
	private String guid = null;
	private String clientVersion = null;
	private List<AppGSONSerializerHelper> apps = new ArrayList<AppGSONSerializerHelper>();
	
	public String getGuid() {
		return guid;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	EventCollectorGSONSerializerHelper(String deviceId, String framework, String vinPart) throws InvalidArgumentException {
		this(deviceId, framework, vinPart, null, null);
	}
	
	/**
	 * deviceId, framework and vinPart are required in that order of checks; guid and clientVersion
	 * may be null and are then left out by EventCollectorSerializer.
	 */
	EventCollectorGSONSerializerHelper(String deviceId, String framework, String vinPart,
			String guid, String clientVersion)
			throws InvalidArgumentException {
		if (deviceId == null) {
			throw new InvalidArgumentException("device id not defined");
		}
		if (framework == null) {
			throw new InvalidArgumentException("framework not defined");
		}
		if (vinPart == null) {
			throw new InvalidArgumentException("vin part not defined");
		}

		this.deviceId = deviceId;
		this.framework = framework;
		this.vinPart = vinPart;
		this.guid = guid;
		this.clientVersion = clientVersion;
	}

	public void addApp(AppGSONSerializerHelper app) {
		this.apps.add(app);
	}

	/**
	 * Builds a fresh Gson with both adapters on every call; no configured instance is kept between
	 * calls.
	 */
	public String toJSON() {
		// create GSON context
		GsonBuilder gsonBuilder = new GsonBuilder();

		gsonBuilder
				.registerTypeAdapter(EventCollectorGSONSerializerHelper.class,
						new EventCollectorSerializer());
		gsonBuilder
		.registerTypeAdapter(Event.class,
				new EventSerializer());

		Gson gson = gsonBuilder.create();

		return gson.toJson(this);

	}
}
