/*
 * Builds ApiMethod objects with parameters of several kinds: string, int, double, boolean, a raw
 * JsonElement and a map. It checks the JSON they produce and that the pseudo-unique id follows the
 * parameter values. It also checks that the method survives a trip through a Bundle.
 */
package com.melmedor.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiMethodTest {

	/**
	 * Every parameter except name is fixed, so two results differ only in name. The expected JSON
	 * shows that insertion order is kept.
	 */
	private ApiMethod method(String name) {
		return new ApiMethod("GetChannels").addParameter("name", name).addParameter("count", 3)
				.addParameter("ratio", 0.5).addParameter("all", true)
				.addParameter("raw", new JsonPrimitive("x"))
				.addParameter("map", Collections.singletonMap("k", "v"));
	}

	@Test
	public void parametersAndPseudoUniqId() {
		ApiMethod method = method("news");
		assertEquals("{\"name\":\"news\",\"count\":3,\"ratio\":0.5,\"all\":true,\"raw\":\"x\",\"map\":{\"k\":\"v\"}}",
				method.methodParameters.toString());
		assertEquals(method.pseudoUniqId, method("news").pseudoUniqId);
		assertNotEquals(method.pseudoUniqId, method("sport").pseudoUniqId);
		// A null string is kept as a JSON null rather than dropped.
		assertEquals("{\"name\":null}",
				new ApiMethod("GetChannels").addParameter("name", (String) null).methodParameters.toString());
	}

	@Test
	public void bundleRoundTrip() {
		Gson gson = new Gson();
		ApiMethod method = method("news");
		// The same Gson instance writes and reads the bundle.
		ApiMethod back = ApiMethod.fromBundle(method.toBundle(gson), gson);
		assertEquals(method.methodName, back.methodName);
		assertEquals(method.methodParameters, back.methodParameters);
		assertEquals(method.pseudoUniqId, back.pseudoUniqId);
		// A bundle without the method's entries gives null instead of throwing.
		assertNull(ApiMethod.fromBundle(new Bundle(), gson));
	}
}
