/*
 * Exercises ApiClient against the local test server. A GET passes through the preQuery and
 * postQuery hooks. The same params are then posted as a URL-encoded form, as one magicJson form
 * field, and as a raw JSON body.
 */
package com.cyvavo.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrivio.android.AppTest;
import com.obrivio.android.TestServer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RestClientTest extends AppTest {
	@Test
	public void getAndPostInEachBodyFormThroughTheHooksAndPrefixes() throws Exception {
		server.answer("/x", "{\"n\": 1}");
		final List<String> hooks = new ArrayList<String>();
		ApiClient client = new ApiClient(server.url, "/ajax") {
			@Override
			public void preQuery(StringBuilder url, StringBuilder method, JSONObject params) {
				super.preQuery(url, method, params);
				hooks.add(method + " " + url);
			}

			@Override
			public void postQuery(String url, String method, JSONObject params, StringBuilder content) {
				// Rewrites the raw answer before it is parsed, so the server's n of 1 comes back
				// as 2, which proves the hook runs.
				content.replace(0, content.length(), content.toString().replace('1', '2'));
			}
		};
		assertEquals(2, client.get("/x").getInt("n"));
		assertEquals("GET", server.request("/x").method);
		// super.preQuery has already joined the base URL and the /ajax prefix, and the method
		// reaches the hook in lower case.
		assertEquals("get " + server.url + "/ajax/x", hooks.get(0));

		JSONObject params = new JSONObject().put("a", "b c").put("n", 5).put("w", "\u0436");
		client.post("/x", params);
		TestServer.Request form = server.request("/x");
		assertEquals("POST", form.method);
		assertTrue(form.type.startsWith("application/x-www-form-urlencoded"));
		// Compared as sets because JSONObject key order is not fixed; the space becomes + and the
		// non-ASCII character becomes its UTF-8 percent escapes.
		assertEquals(Set.of("a=b+c", "n=5", "w=%D0%B6"), Set.of(form.body.split("&")));

		client.useMagicJsonParam = true;
		client.post("/x", params);
		String magic = server.request("/x").body;
		assertTrue(magic.startsWith("magicJson="));
		assertEquals(params.toString(), URLDecoder.decode(magic.substring("magicJson=".length()), "UTF-8"));

		// useMagicJsonParam is still on here, so this also shows the JSON body taking precedence.
		client.useJsonRequestBody = true;
		JSONObject nested = new JSONObject().put("list", new JSONArray().put(1).put(new JSONObject().put("k", "v\"q"))).put("empty", new JSONObject()).put("s", "t");
		client.post("/x", nested);
		assertEquals("application/json", server.request("/x").type);
		assertEquals(nested.toString(), server.request("/x").body);
	}
}
