/*
 * Checks ApiCore's address builders and its initialization guard on a plain JVM, without a
 * Robolectric runner.
 */
package com.melmedor.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A plain JUnit class: its ApiCore lives outside Robolectric's sandbox, where nothing calls init. */
public class ApiCoreAddressTest {

	@Test
	public void addressesTakeOptionalLeadingSlash() {
		// Both spellings, with and without a leading slash, must give the same address, so callers
		// may pass either.
		assertEquals(ApiCore.getAPIAddress("/Login"), ApiCore.getAPIAddress("Login"));
		assertTrue(ApiCore.getAPIAddress("Login").endsWith(".asmx/Login"));
		assertEquals(ApiCore.getAlacarteAddress("/List"), ApiCore.getAlacarteAddress("List"));
		assertTrue(ApiCore.getAlacarteAddress("List").endsWith("stb_alacarte.asmx/List"));
	}

	@Test
	public void checkInitializedThrowsBeforeInit() {
		// This passes only while nothing in this JVM has initialized ApiCore. The message is
		// matched by its prefix only.
		RuntimeException e = assertThrows(RuntimeException.class, ApiCore::checkInitialized);
		assertTrue(e.getMessage().startsWith("ApiCore not initialized"));
	}
}
