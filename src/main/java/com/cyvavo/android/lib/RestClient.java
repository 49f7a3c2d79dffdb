/*
 * Sends GET or POST requests through a lazily created AndroidHttpClient and returns the response
 * body as text. queryUrl first lets subclasses rewrite the URL and method in preQuery. After
 * reading the body, it lets them edit the text in postQuery. POST parameters go out in one of
 * three encodings chosen by the flags: a JSON body, one form field holding the JSON text, or one
 * form field per top-level key. Any other method, or a response without an entity, gives an empty
 * string.
 */
package com.cyvavo.android.lib;

import android.net.http.AndroidHttpClient;

import com.cyvavo.android.lib.jsonstream.JsonInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
	/**
	 * Read only when the HTTP client is first created; changing it after the first request has no
	 * effect.
	 */
	public String userAgent = String.format("CyvaVo RestClient %s (%d)", "1.0", 1);
	public boolean debug = false;
	public boolean useJsonRequestBody = false;
	public boolean useMagicJsonParam = false;

	public void preQuery(StringBuilder url, StringBuilder method, final JSONObject params)
	{}

	public void postQuery(String url, String method, final JSONObject params, StringBuilder content)
	{}

	private HttpClient mHttpClient = null;
	/**
	 * Synchronized lazy creation; one client then serves every request from this instance.
	 */
	public synchronized HttpClient getHttpClient() {
		if (mHttpClient == null)
			mHttpClient = AndroidHttpClient.newInstance(userAgent, ContextManager.getContext());
		return mHttpClient;
	}

	public String queryUrl(final String url) throws IOException {
		return queryUrl(url, "get");
	}

	public String queryUrl(final String url, final String method) throws IOException {
		return queryUrl(url, method, null);
	}

	public String queryUrl(final String url, final String method, JSONObject paramsRaw) throws IOException {
		// A null params becomes an empty object, so hooks and length checks never see null.
		if (paramsRaw == null) paramsRaw = new JSONObject();
		final JSONObject params = paramsRaw;

		if (debug) System.err.printf("RestClient debug: before callback: queryUrl('%s', '%s', JSONObject[%d])\n", url, method, params.length());
		final StringBuilder bUrl = new StringBuilder(url);
		final StringBuilder bMethod = new StringBuilder(method);
		// preQuery receives mutable builders; whatever they hold afterwards becomes the real URL
		// and method.
		preQuery(bUrl, bMethod, params);
		final String finalUrl = bUrl.toString();
		final String finalMethod = bMethod.toString();
		if (debug) System.err.printf("RestClient debug: after callback: queryUrl('%s', '%s', JSONObject[%d])\n", finalUrl, finalMethod, params.length());

		HttpRequestBase request;

		if ( finalMethod.equalsIgnoreCase("get") ) {
			request = new HttpGet(finalUrl);
		}
		else if ( finalMethod.equalsIgnoreCase("post") ) {
			HttpPost postRequest = new HttpPost(finalUrl);
			request = postRequest;

			// With empty params, a POST goes out with no body or Content-Type.
			if (params.length() > 0) {
				HttpEntity entityRequest;
				if (useJsonRequestBody) {
					entityRequest = new InputStreamEntity(new JsonInputStream(params), -1);
					// The JSON stream has unknown length (-1); BufferedHttpEntity reads it fully
					// so the request carries a fixed length.
					entityRequest = new BufferedHttpEntity(entityRequest);
					postRequest.addHeader("Content-Type", "application/json");
				}
				else {
					if (useMagicJsonParam) {
						List<BasicNameValuePair> magicPair = new ArrayList<BasicNameValuePair>();
						// The whole object becomes one field, e.g. {"a":1} is sent URL-encoded as
						// magicJson={"a":1}.
						magicPair.add(new BasicNameValuePair("magicJson", params.toString()));
						entityRequest = new UrlEncodedFormEntity(magicPair, "UTF-8");
						postRequest.addHeader(entityRequest.getContentType());
					}
					else {
						List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

						final JSONArray namArray = params.names();
						JSONArray valArray = null;
						try {
							// Names and values come out in matching order. If the conversion
							// fails, no pairs are added and an empty form is posted.
							valArray = params.toJSONArray(namArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (namArray != null && valArray != null && namArray.length() > 0 && namArray.length() == valArray.length())
							for (int index = 0; index < namArray.length(); index++) {
								final String nam = namArray.optString(index, "");
								// optString turns each value into text, e.g. {"n":5,"s":"x"} ->
								// n=5&s=x; nested objects become their JSON text.
								final String val = valArray.optString(index, "");
								pairs.add(new BasicNameValuePair(nam, val));
							}
						entityRequest = new UrlEncodedFormEntity(pairs, "UTF-8");
						postRequest.addHeader(entityRequest.getContentType());
					}
				}
				postRequest.setEntity(entityRequest);
			}
		}
		else {
			// unsupported methods yield an empty response
			return "";
		}

		// Set after the method branches, so every GET and POST carries it.
		request.setHeader("X-Requested-With", "xmlhttprequest");
		if (debug) System.err.printf("RestClient debug: executing...\n");
		final HttpResponse response = getHttpClient().execute(request);

		final HttpEntity entity = response.getEntity();
		if (entity == null) return "";

		// The whole body is decoded as UTF-8 into a mutable builder before postQuery runs.
		final StringBuilder content = convertStreamToStringBuilder(entity.getContent());
		if (debug) System.err.printf("RestClient debug: success (before callback)\nContent:\n%s\n\n", content.toString());
		// postQuery may edit content in place; the returned string includes its changes.
		postQuery(finalUrl, finalMethod, params, content);
		if (debug) System.err.printf("RestClient debug: success (after callback)\nContent:\n%s\n\n", content.toString());

		return content.toString();
	}

    /**
     * Reads the stream in 8096-char chunks as UTF-8 and closes it even if reading throws. It
     * returns null for a null stream.
     */
    public static StringBuilder convertStreamToStringBuilder(InputStream is) throws IOException {
	    if (is != null) {
			StringBuilder sb = new StringBuilder();
	        char[] buffer = new char[8096];
	        try {
	            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1)
	            	sb.append(buffer, 0, n);
	        } finally {
	            is.close();
	        }
	        return sb;
	    } else
	        return null;
	}
}
