/*
 * Serves HTTP on the loopback address at a free port and sends every path to one handler, which
 * records the request and replies with the answer a test registered for the path. Tests call
 * answer() or put into answers before the app calls, then check what arrived through request(),
 * last() and count(). The requests list is shared between the server's thread and the test thread
 * under the TestServer's lock.
 */
package com.obrivio.android;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A server on this machine for the tests: answers each path (less "/ajax") with what the test
 * set, and keeps every request it got.
 */
public class TestServer {
	public interface Answer {
		String answer(JSONObject body) throws Exception;
	}

	public static class Request {
		public String path, method, type, body;
		public JSONObject json;
	}

	public final HttpServer http;
	public final String url;
	public final Map<String, Answer> answers = new HashMap<String, Answer>();
	public final List<Request> requests = new ArrayList<Request>();

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		url = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/", exchange -> {
			Request r = new Request();
			// Only a leading /ajax is removed, so /ajax/get-trip is recorded and looked up as
			// /get-trip.
			r.path = exchange.getRequestURI().getPath().replaceFirst("^/ajax", "");
			r.method = exchange.getRequestMethod();
			r.type = exchange.getRequestHeaders().getFirst("Content-Type");
			r.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer;
			try {
				// A body not starting with a brace, such as an empty or form-encoded one, gives an
				// empty JSONObject rather than null.
				r.json = r.body.startsWith("{") ? new JSONObject(r.body) : new JSONObject();
				// A path with no registered answer gets {"success": true}.
				answer = answers.getOrDefault(r.path, body -> "{\"success\": true}").answer(r.json);
			} catch (Exception e) {
				// A failing answer or unparsable JSON is still sent with status 200, with the
				// exception's text as the body.
				answer = e.toString();
			}
			// Inside the lambda this is the TestServer, so this is the same lock that request()
			// and count() hold.
			synchronized (this) {
				requests.add(r);
			}
			byte[] data = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		});
		http.start();
	}

	public void answer(String path, String json) {
		answers.put(path, body -> json);
	}

	/** The last request to this path, or null. */
	public synchronized Request request(String path) {
		// Walking backwards returns the newest matching request.
		for (int i = requests.size() - 1; i >= 0; i--)
			if (requests.get(i).path.equals(path)) return requests.get(i);
		return null;
	}

	/** The last body sent to this path as JSON. */
	public JSONObject last(String path) {
		// Throws NullPointerException when the path was never requested, because request() then
		// gives null.
		return request(path).json;
	}

	public synchronized int count(String path) {
		int n = 0;
		for (Request r : requests) if (r.path.equals(path)) n++;
		return n;
	}
}
