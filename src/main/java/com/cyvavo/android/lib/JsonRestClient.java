/*
 * Parses RestClient responses into JSONObjects for GET and POST. Each parsed POST result is passed
 * to postJson, a hook that does nothing here and is meant for subclasses.
 */
package com.cyvavo.android.lib;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRestClient extends RestClient {
	public JSONObject get(final String url) throws JSONException, IOException {
		return new JSONObject(queryUrl(url, "get"));
	}

	public JSONObject post(final String url) throws JSONException, IOException {
		return post(url, null);
	}

	public JSONObject post(final String url, final JSONObject params) throws JSONException, IOException {
		// A body that is not a JSON object, including the empty string RestClient returns when
		// there is no entity, makes this throw JSONException.
		final JSONObject ret = new JSONObject(queryUrl(url, "post", params));
		postJson(ret);
		return ret;
	}

	public void postJson(final JSONObject o) { }
}
