/*
 * Gson target for server answers that wrap everything in a "d" object holding the payload and a
 * status. @SerializedName maps each numeric status string to a constant, so "501" parses as
 * STATUS_ERROR_SESSION_NOT_FOUND.
 */
package com.melmedor.android.api;

import com.google.gson.annotations.SerializedName;

public class BaseBackendAnswer<TypeOfData> {
	
	public D<TypeOfData> d;
	
	public static class D<TypeOfData> {
		public TypeOfData data;
		
		public BackendAnswerStatus status;
	}
	
	@SuppressWarnings("unused")
	public static enum BackendAnswerStatus {
		@SerializedName("1")		STATUS_OK							(1),
		@SerializedName("500")		STATUS_ERROR_LOGIN_FAILED			(500),
		@SerializedName("501")		STATUS_ERROR_SESSION_NOT_FOUND		(501),
		@SerializedName("502")		STATUS_ERROR_APPLICATION_NOT_FOUND	(502),
		@SerializedName("503")		STATUS_ERROR_TOKEN_NOT_FOUND		(503),
		@SerializedName("599")		STATUS_ERROR_SERVICE_UNAVAILABLE	(599),
		@SerializedName("699")		STATUS_ERROR						(699);
		
		/**
		 * Matches the serialized name, so getValue gives back the number the server sent.
		 */
		private final int value;
		
		private BackendAnswerStatus(int value) {
			this.value = value;
		}
		
		public int getValue(){
			return value;
		}
	}
	
	
}
