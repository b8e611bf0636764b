/*
 * Describes one named API call and its JSON parameters, built by chaining addParameter calls. The
 * constructor and most overloads also fold a hash of each name or value into pseudoUniqId, so
 * calls with different values usually get different ids. toBundle serializes the whole object with
 * Gson under one key, and fromBundle restores it from that key.
 */
package com.melmedor.android.api;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class ApiMethod {

	private static final String BUNDLE_KEY = "BUNDLE_KEY";
	
	public String methodName;
	
	public JsonObject methodParameters;
	
	public boolean allowCache = false;
	
	public int pseudoUniqId = 0;

	public ApiMethod(String _methodName) {
		methodName = _methodName;
		methodParameters = new JsonObject();
		
		// pseudoUniqId starts at 0. Plain int addition is used, so large sums wrap around.
		pseudoUniqId += stringToInt(_methodName);
	}

	
	public ApiMethod addParameter(String name, String value) {
		methodParameters.addProperty(name, value);
		pseudoUniqId += stringToInt(String.valueOf(value));
		return this;
	}
	
	public ApiMethod addParameter(String name, int value) {
		methodParameters.addProperty(name, value);
		pseudoUniqId += stringToInt(String.valueOf(value));
		return this;
	}
	
	public ApiMethod addParameter(String name, double value) {
		methodParameters.addProperty(name, value);
		pseudoUniqId += stringToInt(String.valueOf(value));
		return this;
	}
	
	public ApiMethod addParameter(String name, boolean value) {
		methodParameters.addProperty(name, value);
		pseudoUniqId += stringToInt(String.valueOf(value));
		return this;
	}
	
	/**
	 * Leaves the id unchanged, so calls that differ only in JsonElement parameters share an id.
	 */
	public ApiMethod addParameter(String name, JsonElement value) {
		methodParameters.add(name, value);
		return this;
	}
	
	public ApiMethod addParameter(String name, Map<?, ?> value) {
		methodParameters.add(name, new Gson().toJsonTree(value));
		// Only the map's size is added, so two maps of equal size give the same id contribution.
		pseudoUniqId += value.size();
		return this;
	}
	
	public Bundle toBundle(Gson gson) {
		Bundle bundle = new Bundle();
		// Every field is serialized, including pseudoUniqId and allowCache.
		String json = gson.toJson(this, ApiMethod.class);
		bundle.putString(BUNDLE_KEY, json);
		return bundle;
	}
	
	public static ApiMethod fromBundle(Bundle bundle, Gson gson) {
		return gson.fromJson(bundle.getString(BUNDLE_KEY), ApiMethod.class);
	}

	
	// Derives a loose numeric id from the string's MD5 hash
	private int stringToInt(String s) {
		// h starts at the string length, or 1 for an empty string, so len is at least 1 and h %
		// len never divides by zero.
		int h = s.length() == 0 ? 1 : s.length();
		final int len = h;
		String md5 = MD5.getFrom(s);
		// Appends two more copies, so the loop runs over three copies of the hash.
		md5 += md5 + md5;
		for (int i = 0; i < md5.length(); i++) {
			// From the third character on, each step adds the character and its predecessor; the
			// first two steps add only the character. Each step also adds a remainder of len and
			// h.
			h = h + (i > 1 ? md5.charAt(i) + md5.charAt(i-1) : md5.charAt(i))
					+ (len > h ? len % h : h % len);
		}
		return h;
	}
	
}
