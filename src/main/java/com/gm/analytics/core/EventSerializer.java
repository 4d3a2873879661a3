/*
 * Serializes an Event by field reflection and drops the sid key when getSid() returns null.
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
 * declares custom GSON serialization behavior for event 
 *   
 */
public class EventSerializer implements JsonSerializer<Event> {

	@Override
	public JsonElement serialize(Event json, Type typeOfSrc,
			JsonSerializationContext context) {
		// A plain Gson without adapters, so this call does not recurse into this serializer.
		Gson gson = new GsonBuilder().create();
		JsonObject jsonTree = (JsonObject) gson.toJsonTree(json);
		if(json.getSid()==null){
			jsonTree.remove("sid");
		}
		return jsonTree;
	}
}
