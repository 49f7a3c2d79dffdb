/*
 * Signs in, points the API client at paths whose answers the test sets, and checks the fields
 * every post carries. A success-false answer makes post throw ObrivioApiException with the text of
 * "what". A loginRequired answer throws ObrivioApiLoginRequired and signs the user out.
 */
package com.obrivio.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrivio.android.AppTest;

import org.json.JSONObject;
import org.junit.Test;

public class ObrivioApiClientTest extends AppTest {
	@Test
	public void requestsCarryCredentialsAndFailuresThrow() throws Exception {
		signIn(0);
		server.answer("/fail", "{\"success\": false, \"what\": \"Nope\"}");
		try {
			Login.getApiClient().post("/fail");
			fail();
		} catch (ObrivioApiClient.ObrivioApiException e) {
			assertEquals("Nope", e.getMessage());
		}
		JSONObject sent = server.last("/fail");
		// These are the credentials stored by signIn(0).
		assertEquals("driver@example.com", sent.getString("email"));
		assertEquals("c1", sent.getString("cookie"));
		assertTrue(sent.has("gpsIsEnabled"));
		assertEquals("android", sent.getJSONObject("phoneInfo").getString("os"));

		server.answer("/gone", "{\"loginRequired\": true}");
		try {
			Login.getApiClient().post("/gone");
			fail();
		} catch (ObrivioApiClient.ObrivioApiLoginRequired e) {
			// The sign-out has already happened by the time the exception arrives.
			assertFalse(Login.isLoggedIn());
		}
	}
}
