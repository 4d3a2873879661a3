/*
 * Serializes the root helper by field reflection, then strips the guid and clientVersion keys
 * whenever their values are null.
 */
package com.gm.analytics.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * declares custom GSON serialization behavior for event collectors
 * 
 * 
 */
public class EventCollectorSerializer implements JsonSerializer<EventCollectorGSONSerializerHelper> {

	@Override
	public JsonElement serialize(EventCollectorGSONSerializerHelper json, Type typeOfSrc,
			JsonSerializationContext context) {
		// A plain Gson without adapters, so serializing json here does not call back into this
		// serializer.
		Gson gson = new GsonBuilder().create();
		JsonObject jsonTree = (JsonObject) gson.toJsonTree(json);
		if(json.getGuid() == null){
			jsonTree.remove("guid");
		}
		if(json.getClientVersion() == null){
			jsonTree.remove("clientVersion");
		}
		return jsonTree;
	}
}
