/*
 * Holds two fixed HTTPS endpoint addresses for the backend services.
 */
package com.melmedor.android.api;

public final class Constants {

	public static final String API_ADDRESS = "https://isp.example/android/api_1.3.asmx";
	public static final String ALACARTE_ADDRESS = "https://isp.example/android/stb_alacarte.asmx";
	
}
