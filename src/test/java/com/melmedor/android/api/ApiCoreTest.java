/*
 * Checks ApiCore under Robolectric, where init gets a real application before each test. It covers
 * storing and clearing the session and auth tokens, and how ApiCore's Gson reads backend answers.
 * That includes a date in the /Date(milliseconds)/ form and a status given either as a number or
 * as a string.
 */
package com.melmedor.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.reflect.TypeToken;
import com.melmedor.android.api.BaseBackendAnswer.BackendAnswerStatus;

import java.lang.reflect.Type;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiCoreTest {

	/**
	 * Gson needs the full generic type, captured here by an anonymous TypeToken subclass, to build
	 * a Date inside the answer wrapper.
	 */
	private static final Type DATE_ANSWER = new TypeToken<BaseBackendAnswer<Date>>() {}.getType();

	@Before
	public void setUp() {
		ApiCore.init(RuntimeEnvironment.getApplication(), "device");
	}

	@Test
	public void tokensSavedAndRemoved() {
		ApiCore.saveTokensData("session", "token");
		assertEquals("session", ApiCore.getSessionUID());
		assertEquals("token", ApiCore.getAuthToken());
		// Saving nulls must clear both stored values rather than leave the previous ones in place.
		ApiCore.saveTokensData(null, null);
		assertNull(ApiCore.getSessionUID());
		assertNull(ApiCore.getAuthToken());
	}

	private BaseBackendAnswer<Date> read(String json) {
		return ApiCore.getGson().fromJson(json, DATE_ANSWER);
	}

	@Test
	public void answerReadsDateAndStatus() {
		BaseBackendAnswer<Date> answer = read("{\"d\":{\"data\":\"/Date(1234)/\",\"status\":1}}");
		assertEquals(1234L, answer.d.data.getTime());
		assertEquals(BackendAnswerStatus.STATUS_OK, answer.d.status);
		// The string "1" must map to the same status as the number 1, and 503 to the
		// token-not-found status.
		assertEquals(BackendAnswerStatus.STATUS_OK, read("{\"d\":{\"status\":\"1\"}}").d.status);
		assertEquals(BackendAnswerStatus.STATUS_ERROR_TOKEN_NOT_FOUND, read("{\"d\":{\"status\":503}}").d.status);
		// A code with no matching status, such as 404, gives a null status instead of failing the
		// whole parse.
		assertNull(read("{\"d\":{\"status\":404}}").d.status);
	}
}
