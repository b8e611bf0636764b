/*
 * Builds HTTP requests through the get, post and delete factories and runs them with the support
 * Loader framework. A BackendMethod collects query parameters, a body and two listeners, then
 * starts through initLoader or restartLoader on an activity or fragment, or through forceLoad
 * without any LoaderManager. The loader receives the method itself and yields an entry whose value
 * is either an Exception or the parsed data. onLoadFinished, or the direct listener in
 * onCreateLoader, routes that value to onError or onComplete. Listeners are read only when a
 * result arrives, so they should be attached before loading starts.
 */
package com.melmedor.android.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class Backend {

	private static final String TAG = "Backend";
	
	/**
	 * Each factory passes the address to the constructor, which throws unless the scheme is http
	 * or https.
	 */
	public static BackendMethod get(String methodAddress) {
		return new BackendMethod(methodAddress, BackendMethod.HttpMethod.GET);
	}
	
	public static BackendMethod post(String methodAddress) {
		return new BackendMethod(methodAddress, BackendMethod.HttpMethod.POST);
	}
	
	public static BackendMethod delete(String methodAddress) {
		return new BackendMethod(methodAddress, BackendMethod.HttpMethod.DELETE);
	}
	
	
	public static class BackendMethod implements LoaderManager.LoaderCallbacks<Map.Entry<BackendMethod, Object>> {

		public static enum HttpMethod {
		    GET, PUT, POST, DELETE, HEAD, OPTIONS;
		    /**
		     * Case-insensitive: "post" returns POST. A name with no match returns null.
		     */
		    static HttpMethod lookup(String value){
		        for (HttpMethod method: values()){
		            if (method.toString().equalsIgnoreCase(value)){
		                return method;
		            }
		        }   
		        return null;
		    }
		}
		
		
		/**
		 * Only GET requests read these parameters, as query-string values. POST and DELETE ignore
		 * them.
		 */
		private Map<String, Object> parameters = new HashMap<String, Object>();
		private HttpMethod httpMethod;
		/**
		 * Serialized into the request entity only for POST.
		 */
		private Object body;
		public Uri methodUri;
		
		private LoaderManager loaderManager;
		private Context context;
		
		private OnCompleteListener<?> onCompleteListener;
		private OnErrorListener onErrorListener;
		
		
		/**
		 * A relative address such as "list" parses with a null scheme and so throws.
		 */
		public BackendMethod(String methodAddress, HttpMethod httpMethod) {
			this.methodUri = Uri.parse(methodAddress);
			this.httpMethod = httpMethod;
			
			boolean schemeSupported = 
					"https".equals(methodUri.getScheme()) || "http".equals(methodUri.getScheme());
			
			if (!schemeSupported) throw new RuntimeException("Scheme does not supported. Use http or https. ["+methodUri+"]");
		}
		
		
		public BackendMethod parameter(String key, Object value){
			this.parameters.put(key, value);
			return this;
		}
		
		public BackendMethod body(Object body){
			this.body = body;
			return this;
		}
		
		
		/**
		 * The context must be a FragmentActivity, or getLoaderManager throws. The same context is
		 * later given to the loader.
		 */
		public void initLoader(Context context) {
			this.context = context;
			loaderManager = getLoaderManager(context);
			loaderManager.initLoader(getPseudoUniqId(), null, this);
		}
		
		/**
		 * The loader's context is the fragment's host activity, while the LoaderManager comes from
		 * the fragment itself.
		 */
		public void initLoader(Fragment fragment) {
			this.context = fragment.getActivity();
			loaderManager = getLoaderManager(fragment);
			loaderManager.initLoader(getPseudoUniqId(), null, this);
		}
		
		/**
		 * Unlike initLoader, this discards any loader already registered under the same id and
		 * starts a fresh one.
		 */
		public void restartLoader(Context context) {
			this.context = context;
			loaderManager = getLoaderManager(context);
			loaderManager.restartLoader(getPseudoUniqId(), null, this);
		}
		
		public void restartLoader(Fragment fragment) {
			this.context = fragment.getActivity();
			loaderManager = getLoaderManager(fragment);
			loaderManager.restartLoader(getPseudoUniqId(), null, this);
		}
		
		/**
		 * No LoaderManager is set here. The direct listener is registered in onCreateLoader only
		 * if loaderManager is still null, meaning this instance was not started earlier through
		 * initLoader or restartLoader.
		 */
		public void forceLoad(Context context) {
			this.context = context;
			Loader<Map.Entry<BackendMethod, Object>> loader = 
					this.onCreateLoader(getPseudoUniqId(), null);
			
			loader.forceLoad();
		}
		
		public BackendMethod onComplete(OnCompleteListener<?> onCompleteListener){
			this.onCompleteListener = onCompleteListener;
			return this;
		}
		
		public BackendMethod onError(OnErrorListener onErrorListener){
			this.onErrorListener = onErrorListener;
			return this;
		}
		
		
		@Override
		public Loader<Map.Entry<BackendMethod, Object>> onCreateLoader(int id, Bundle args){
			BaseHttpLoader loader = new BaseHttpLoader(context, this);
			// Without a LoaderManager the result is delivered through a direct listener
			if (loaderManager == null) {
				loader.registerListener(id, new Loader.OnLoadCompleteListener<Map.Entry<BackendMethod, Object>>() {
					@Override
					public void onLoadComplete(Loader<Map.Entry<BackendMethod, Object>> loader, Map.Entry<BackendMethod, Object> result) {
						// Resets the loader before dispatching, so this one-shot loader is
						// finished.
						loader.reset();
						
						// Any Exception subclass counts as a failure. Every other value goes to
						// the complete listener, cast to that listener's type argument.
						if (Exception.class.isAssignableFrom(result.getValue().getClass())) {
							if (onErrorListener != null) {
								onErrorListener.onError((Exception)result.getValue());
							}
						} else {
							if (onCompleteListener != null) {
								onCompleteListener.onCompleteInternal(result.getValue());
							}
						}
					}
				});
			}
			
			return loader;
		}
		
		@Override
		public void onLoaderReset(Loader<Map.Entry<BackendMethod, Object>> loader){
			Log.d(TAG, "onLoaderReset");
		}
		
		
		@Override
		public void onLoadFinished(Loader<Map.Entry<BackendMethod, Object>> loader, Map.Entry<BackendMethod, Object> result) {
			// Destroying the loader after delivery means that a later initLoader with the same id
			// creates a new loader instead of redelivering this result.
			if (loaderManager != null) loaderManager.destroyLoader(loader.getId());
			
			if (Exception.class.isAssignableFrom(result.getValue().getClass())) {
				if (onErrorListener != null) {
					onErrorListener.onError((Exception)result.getValue());
				}
			} else {
				if (onCompleteListener != null) {
					onCompleteListener.onCompleteInternal(result.getValue());
				}
			}
		}
		
		
		public HttpRequestBase getHttpRequestBase() {
			
			HttpRequestBase httpRequestBase = null;
			
			switch (httpMethod) {
				case GET:
					// Each value is turned into a string and wrapped in double quotes before
					// encoding, so parameter("id", 5) adds id="5" to the query.
					Uri.Builder methodUriBuilder = Uri.parse(methodUri.toString()).buildUpon();
					for (Map.Entry<String, Object> parameterEntry: parameters.entrySet()){
						methodUriBuilder.appendQueryParameter(parameterEntry.getKey(), "\""+parameterEntry.getValue()+"\"");
					}
					String url = methodUriBuilder.build().toString();
					httpRequestBase = new HttpGet(url);
					break;
					
				case POST:
					httpRequestBase = new HttpPost(methodUri.toString());
					break;
					
				case DELETE:
					httpRequestBase = new HttpDelete(methodUri.toString());
					break;
					
				// PUT, HEAD and OPTIONS have no branch, leave the request null and so reach the
				// exception below.
				default:
					break;
			}
			
			if (httpRequestBase == null) {
				throw new RuntimeException("Can't determinate HTTP method for " + httpMethod + " type!");
			}
			
			// Every request gets this header, even one with no body.
			httpRequestBase.addHeader("Content-Type", "application/json; charset=utf-8");
			
			if (body != null && (httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT)){
				// When a body is present, setHeader replaces the charset-bearing Content-Type
				// added above.
				httpRequestBase.setHeader("Content-Type", "application/json");
				if (httpMethod == HttpMethod.POST) {
					try {
						// Uses the shared Gson, so ApiCore.init must have run. If serialization
						// fails, the stack trace is printed and the request is returned without an
						// entity.
						String bodyString = ApiCore.getGson().toJson(body);
						Log.d(TAG, "bodyString: "+bodyString);
						((HttpPost)httpRequestBase).setEntity(new StringEntity(bodyString, "UTF-8"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
			
			return httpRequestBase;
		}
		
		
		/**
		 * The result type is read from the generic superclass, so the listener has to be a
		 * subclass with a concrete type argument, such as an anonymous new
		 * OnCompleteListener<User>() {}, which yields User. A subclass without a type argument
		 * makes the cast to ParameterizedType fail.
		 */
		public static abstract class OnCompleteListener<TypeOfData> {
			private Type resultType;
			
			public OnCompleteListener(){
				ParameterizedType t = (ParameterizedType) getClass().getGenericSuperclass();
				resultType = t.getActualTypeArguments()[0];
			}
			
			public Type getResultType(){
				return resultType;
			}
			
			public void onCompleteInternal(Object obj) {
				// The cast is erased at runtime, so a mismatched value fails only where onComplete
				// uses it as TypeOfData.
				onComplete((TypeOfData)obj);
			}
			
			public abstract void onComplete(TypeOfData tod);
		}
		
		public interface OnErrorListener {
			public abstract void onError(Exception e);
		}
		
		/**
		 * Every instance returns 0, so all methods started in one LoaderManager share loader id 0.
		 */
		public int getPseudoUniqId() {
			return 0;
		}
		
		public boolean canUseCache() {
			return false;
		}
		
		public LoaderManager getLoaderManager() {
			return loaderManager;
		}


		/**
		 * Returns null when no complete listener has been attached.
		 */
		public Type getResultType() {
			if (onCompleteListener != null) {
				return onCompleteListener.getResultType();
			}
			return null;
		}
		
		
		/**
		 * Accepts only a FragmentActivity or a support Fragment. Any other object, including a
		 * plain Context, throws.
		 */
		private LoaderManager getLoaderManager(Object activityOrFragment) {
			LoaderManager loaderManager = null;
			if (activityOrFragment instanceof FragmentActivity) {
				loaderManager = ((FragmentActivity) activityOrFragment).getSupportLoaderManager();
			} else if (activityOrFragment instanceof Fragment) {
				loaderManager = ((Fragment) activityOrFragment).getLoaderManager();
			} else {
				throw new RuntimeException("Can't getLoaderManager from "+activityOrFragment);
			}
			return loaderManager;
		}
		
	}
}
