/*
 * Holds the networking state that the rest of the API layer shares, all in static fields: one HTTP
 * client, one Gson instance, the application context, the package name and the device id. init
 * must run before anything else here, because it fills these fields. Every getter returns them
 * unchanged. The two address helpers join a method path onto one of two fixed endpoints. The
 * session id and auth token live in the default SharedPreferences, so they survive process
 * restarts, and they are read back on each call.
 */
package com.melmedor.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.impl.client.AbstractHttpClient;

public class ApiCore {
	
    /**
     * Handed to the CustomHttpClient constructor in init.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int SO_TIMEOUT = 5 * 60 * 1000;
    private static final String TAG = "ApiCore";
    
    /**
     * Read only inside init, so it must be set before init to have any effect.
     */
    public static boolean DEBUG = false;
    
    private static AbstractHttpClient httpClient; 
    private static Gson gson;
    private static Context applicationContext;
    private static String packageName;
    private static String deviceUID;
    private static final String KEY_SESSION_UUID = "KEY_SESSION_UUID";
    private static final String KEY_TOKEN = "KEY_TOKEN";
    
    public static final int MAX_OBJECTS_IN_CACHE = 20;
    
    private static final String BASE_ADDRESS = "https://api.example/android/api_1.3.asmx";
    private static final String ALACARTE_ADDRESS = "https://api.example/android/stb_alacarte.asmx";
    
    /**
     * The context is assigned first because the preference helpers below need it. Calling init
     * again replaces the client and the Gson instance.
     */
    public static void init(Context _context, String _deviceUID) {
    	applicationContext = _context;
    	
    	httpClient = new CustomHttpClient(applicationContext, CONNECTION_TIMEOUT);
    	// Every Date field that this Gson parses goes through JsonDateDeserializer instead of
    	// Gson's default date parsing.
    	gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateDeserializer()).create();
    	deviceUID = _deviceUID;
    	packageName = _context.getPackageName();
    	
    	// Turns on wire-level HTTP logging through java.util.logging and commons-logging system
    	// properties. Because these are set process-wide, they also affect any other
    	// commons-logging user.
    	if (DEBUG) {
    		Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
            System.setProperty("org.apache.commons.logging.Log",
                "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
            System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
    	}
    }
    
    /**
     * Adds a slash only when the method lacks one, so "GetList" and "/GetList" both give the base
     * address plus "/GetList".
     */
    public static String getAPIAddress(String method) {
    	return method.startsWith("/") ? BASE_ADDRESS+method : BASE_ADDRESS+"/"+method;
    }
    
    public static String getAlacarteAddress(String method) {
    	return method.startsWith("/") ? ALACARTE_ADDRESS+method : ALACARTE_ADDRESS+"/"+method;
    }
    
    /**
     * Both keys are written in one editor, and commit writes them synchronously, so a later
     * getAuthToken sees the new value.
     */
    public static void saveTokensData(String sessionUID, String token){
    	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(applicationContext);
    	preference.edit().putString(KEY_SESSION_UUID, sessionUID).putString(KEY_TOKEN, token).commit();
    }
    
    /**
     * Returns null until saveTokensData has stored a token.
     */
    public static String getAuthToken() {
    	return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(KEY_TOKEN, null);
    }
    
    public static String getSessionUID() {
    	return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(KEY_SESSION_UUID, null);
    }
    
    public static String getPackageName() {
    	return packageName;
    }

	public static String getDeviceUID() {
		return deviceUID;
	}
	
	public static Gson getGson() {
		return gson;
	}

	public static AbstractHttpClient getHttpClient() {
		return httpClient;
	}
	
	/**
	 * Tests only the context, which init sets first.
	 */
	public static void checkInitialized() {
		if (applicationContext == null) {
			throw new RuntimeException("ApiCore not initialized. Call ApiCore.init once when start the app");
		}
	}
	
	
    public static class JsonDateDeserializer implements JsonDeserializer<Date> {
        // Reads dates in the form "/Date(milliseconds)/"
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
             // The primitive is read as a string even though the payload is a millisecond count.
             String dateStr = json.getAsJsonPrimitive().getAsString();
             // Drops the first 6 characters and the last 2, so "/Date(1000)/" yields "1000" and
             // Date(1000). Anything else left between the parentheses, such as an offset, makes
             // parseLong throw NumberFormatException.
             long time = Long.parseLong(dateStr.substring(6, dateStr.length() - 2));
             return new Date(time);
        }
    }
}
