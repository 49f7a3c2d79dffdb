/*
 * Prefixes every request URL built by the JSON REST client with an optional server and base path,
 * inserted in preQuery before the request is sent.
 */
package com.cyvavo.android.lib;

import org.json.JSONObject;

public class ApiClient extends JsonRestClient {
	public String serverBase = null, baseUrl = null;

	public ApiClient() {}

	public ApiClient(final String serverBase) {
		this.serverBase = serverBase;
	}

	public ApiClient(final String serverBase, final String baseUrl) {
		this.serverBase = serverBase;
		this.baseUrl = baseUrl;
	}

	@Override
	public void preQuery(StringBuilder url, StringBuilder method, final JSONObject params) {
		super.preQuery(url, method, params);
		if (baseUrl != null) url.insert(0, baseUrl);
		if (serverBase != null) url.insert(0, serverBase);
	}
}
