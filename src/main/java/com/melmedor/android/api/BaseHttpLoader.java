/*
 * Loads one backend call's JSON result on a background thread and delivers a pair of the backend
 * method and either the parsed object or the exception that ended the load. loadInBackground
 * checks a process-wide cache, then runs the HTTP request, unwraps gzip when the response says so,
 * and parses with Gson into the method's result type or into a generic JSON tree. Successful
 * results are stored in the shared cache.
 */
package com.melmedor.android.api;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.melmedor.android.api.Backend.BackendMethod;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public class BaseHttpLoader extends AsyncTaskLoader<Entry<BackendMethod, Object>>{
	
	private final static String TAG = "BaseHttpLoader";
	// КЭШ ГЛОБАЛЬНЫЙ
	private static List<Entry<BackendMethod, Object>> cache = Collections
			.synchronizedList(new ArrayList<Entry<BackendMethod, Object>>());
	
	/**
	 * Linear scan that returns the first entry whose method has the given id, or null. It shares
	 * the class lock with addDataToCache.
	 */
	private static synchronized Entry<BackendMethod, Object> getDataFromCache(int apiMethodPseudoUniqId){
		for (Entry<BackendMethod, Object> cacheEntry : cache) {
			if (cacheEntry.getKey().getPseudoUniqId() == apiMethodPseudoUniqId) {
				return cacheEntry;
			}
		}
		return null;
	}
	
	/**
	 * Replaces rather than duplicates: an entry with the same id is removed first, so the new one
	 * moves to the end. With a limit of 3 and four distinct ids added, the first-added entry is
	 * dropped.
	 */
	private static synchronized void addDataToCache(Entry<BackendMethod, Object> data) {
		Entry<BackendMethod, Object> cachedData = getDataFromCache(data
				.getKey().getPseudoUniqId());
		if (cachedData != null) {
			cache.remove(cachedData);
		}
		cache.add(data);
		if (cache.size()>ApiCore.MAX_OBJECTS_IN_CACHE) {
			cache.remove(0);
		}
	}
	protected BackendMethod backendMethod;
	
	
	public BaseHttpLoader(Context context, BackendMethod backendMethod) {
		super(context);
		ApiCore.checkInitialized();
		this.backendMethod = backendMethod;
	}
	@Override
	protected void onStartLoading() {
		// No result is kept between starts, so each start reloads; only the cache check avoids a
		// repeat request.
		forceLoad();
	}
	/**
	 * Работа на второстепенном потоке
	 */
	@Override
	public Entry<BackendMethod, Object> loadInBackground() {
		
		Entry<BackendMethod, Object> resultObject;
		
		// The lookup uses the loader id, and a hit is returned only when the method allows cached
		// data.
		resultObject = getDataFromCache(getId());
		if (backendMethod.canUseCache() && resultObject != null) {
			if (ApiCore.DEBUG) {
				Log.d(TAG, "BaseHttpLoader deliverResult from cache");
			}
			return resultObject;
		}
		
		InputStream content = null;
		try {
			//HTTP запрос на сервер
			HttpClient httpClient = ApiCore.getHttpClient();
			HttpRequestBase httpRequestBase = backendMethod.getHttpRequestBase();
			if (ApiCore.DEBUG) {
				Log.d(TAG, "httpRequestBase: " +String.valueOf(httpRequestBase.getURI()));	
			}
			httpRequestBase.addHeader("Accept-Encoding", "gzip");
			HttpResponse httpResponse = httpClient.execute(httpRequestBase);
			
			// ЕСЛИ НЕ 200 СТАТУС
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				// On a non-200 status the body is only logged, and the failure is delivered as an
				// Exception in the value slot rather than thrown, and it is not cached.
				Log.d(TAG, "Bad http responce: " +String.valueOf(httpResponse.getStatusLine()));
				content = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					debugInput(new GZIPInputStream(content));
				} else {
					debugInput(content);
				}
				return new SimpleEntry<BackendMethod, Object>(backendMethod, new Exception("Bad http responce: " +String.valueOf(httpResponse.getStatusLine())));
			}
			
			//ЕСЛИ 200  СТАТУС
			content = httpResponse.getEntity().getContent();
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
			JsonReader jsonReader;
			if (contentEncoding != null
					&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				// In debug mode the whole body is read into a string for logging and then parsed
				// from that string, because the stream can be read only once.
				if (ApiCore.DEBUG) {
					String jsonString = debugInput(new GZIPInputStream(content));
					jsonReader = new JsonReader(new StringReader(jsonString));
				} else {
					jsonReader = new JsonReader(new InputStreamReader(
							new GZIPInputStream(content), "UTF-8"));
				}
			} else {
				if (ApiCore.DEBUG) {
					String jsonString = debugInput(content);
					jsonReader = new JsonReader(new StringReader(jsonString));
				} else {
					jsonReader = new JsonReader(new InputStreamReader(
							new BufferedInputStream(content), "UTF-8"));
				}
			}
			
			Object rawResultObject;
			// Without a result type, the body becomes a generic JSON tree instead of a mapped
			// object.
			if (backendMethod.getResultType() != null) {
				rawResultObject = ApiCore.getGson().fromJson(jsonReader, backendMethod.getResultType());
			} else {
				rawResultObject = new JsonParser().parse(jsonReader);
			}
			resultObject = new SimpleEntry<BackendMethod, Object>(backendMethod, rawResultObject);
			
			// Only successful parses reach the cache, so errors are never stored.
			addDataToCache(resultObject);
		} catch (Exception e) {
			// Any failure, including I/O, gzip and parse errors, ends up as this exception paired
			// with the method.
			resultObject = new SimpleEntry<BackendMethod, Object>(backendMethod, e);
			if (ApiCore.DEBUG) {
				Log.e(TAG, "exception: " +e.getMessage());	
			}
		} finally {
			if (content!=null) {
				try {
					content.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return resultObject;
	}
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	/**
	 * Reads the stream fully, logs it and returns the text. Long text is logged in 4000-character
	 * pieces: for 9000 characters chunkCount is 2, and the loop logs 0 to 4000, 4000 to 8000, then
	 * the rest from 8000.
	 */
	private String debugInput(InputStream inputStream) throws IOException {
		String jsonString = IOUtils.toString(inputStream);
		int chunkSize = 4000;
		Log.v(TAG, "jsonString.length = " + jsonString.length());

		if (jsonString.length() > chunkSize) {
			int chunkCount = jsonString.length() / chunkSize; // integral division

		    for (int i = 0; i <= chunkCount; i++) {
		    	int max = chunkSize * (i + 1);
		        if (max >= jsonString.length()) {
		        	Log.v(TAG, "chunk " + i + " of " + chunkCount +":" + jsonString.substring(chunkSize * i));
		        } else {
		        	Log.v(TAG, "chunk " + i + " of " + chunkCount +":" + jsonString.substring(chunkSize * i, max));
		        }
		    }
		} else {
		    Log.d(TAG, jsonString);
		}
		return jsonString;

	}
}
