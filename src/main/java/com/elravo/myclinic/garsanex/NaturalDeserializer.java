/*
 * Turns a Gson element tree into plain Java values by recursing through deserialize, passing the
 * same type and context down to array items and object fields. Numbers take the narrowest exact
 * whole type they fit before falling back to double.
 */
package com.elravo.myclinic.garsanex;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives JSON its natural Java types: objects become HashMap<String, Object>, arrays ArrayList,
 * whole numbers Integer (Long when they don't fit), other numbers Double, and strings and
 * booleans themselves.
 */
public class NaturalDeserializer implements JsonDeserializer<Object> {

	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		if (json.isJsonNull())
			return null;
		if (json.isJsonPrimitive())
			return primitive(json.getAsJsonPrimitive());
		if (json.isJsonArray()) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (JsonElement e : json.getAsJsonArray())
				list.add(deserialize(e, typeOfT, context));
			return list;
		}
		// Anything that is not null, a primitive or an array is read as an object. A HashMap does
		// not keep the JSON key order.
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet())
			map.put(e.getKey(), deserialize(e.getValue(), typeOfT, context));
		return map;
	}

	private Object primitive(JsonPrimitive p) {
		if (p.isBoolean())
			return p.getAsBoolean();
		if (p.isString())
			return p.getAsString();
		// 7 becomes Integer 7 and 3000000000 becomes Long. 2.0 is also Integer 2, because
		// intValueExact accepts a zero fraction.
		BigDecimal number = p.getAsBigDecimal();
		try {
			return number.intValueExact();
		} catch (ArithmeticException notInt) {
		}
		try {
			return number.longValueExact();
		} catch (ArithmeticException notLong) {
		}
		// 2.5 and 1e20, which fits neither int nor long, both become Double.
		return number.doubleValue();
	}
}
