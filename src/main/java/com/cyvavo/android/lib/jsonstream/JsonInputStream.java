/*
 * An InputStream that writes a JSONArray or JSONObject out as JSON text lazily, one element per
 * fill, instead of building one string. Bytes are staged in buffer. A nested array or object is
 * handed to a child JsonInputStream, which is drained before the parent goes on. pos is -1 before
 * the opening bracket, 0 to length-1 for elements, length for the closing bracket, and greater
 * once finished. Each read drains buffer first, then the child, then fills again.
 */
package com.cyvavo.android.lib.jsonstream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JsonInputStream extends InputStream {
	protected final String opening, separator, closing;
	protected final Object obj;
	protected final int length;
	/**
	 * Its order fixes the member order; null for arrays.
	 */
	protected final JSONArray objectNames;
	
	public JsonInputStream(JSONArray arr) {
		obj = arr;
		opening = "[";
		separator = ",";
		closing = "]";
		length = arr.length();
		objectNames = null;
	}
	
	public JsonInputStream(JSONObject obj) {
		this.obj = obj;
		opening = "{";
		separator = ",";
		closing = "}";
		length = obj.length();
		objectNames = obj.names();
	}
	
	protected final ArrayList<Byte> buffer = new ArrayList<Byte>();
	
	private void bufferString(String toAdd) {
		// getBytes uses the platform default charset.
		final byte[] bytes = toAdd.getBytes();
		for (byte b : bytes) buffer.add(b);
	}
	
	protected InputStream childInput;
	
	/**
	 * Scalars are wrapped in a one-element array and the brackets stripped to get JSONStringer's
	 * quoting; example: 5 gives "[5]", then "5".
	 */
	private void bufferObject(Object o) {
		String s;
		if (o instanceof JSONArray) {
			childInput = new JsonInputStream((JSONArray)o);
			return;
		} else if (o instanceof JSONObject) {
			childInput = new JsonInputStream((JSONObject)o);
			return;
		} else {
			try {
				s = new JSONStringer().array().value(o).endArray().toString();
				s = s.substring(1, s.length() - 1);
			} catch (JSONException e) {
				e.printStackTrace();
				s = "null";
			}
		}
		bufferString(s);
	}
	
	protected int pos = -1;
	/**
	 * Trace for [1,[2]]: pos -1 buffers "[" and pos 0 buffers "1". pos 1 buffers "," and sets the
	 * child, then returns. The caller drains "," and then the child's "[2]". The next fill has pos
	 * 2, which equals length, and buffers "]".
	 */
	private boolean fillBuffer(int count) throws IOException {
		if (pos < 0) {
			bufferString(opening);
			pos++;
		}
		
		if (pos == length) {
			bufferString(closing);
			pos++;
		}
		
		if (pos > length) {
			// After the closing bracket, report whether bytes remain; false ends the stream with
			// -1.
			return !buffer.isEmpty();
		}
		
		if (pos > 0) {
			bufferString(separator);
		}
		
		if (obj instanceof JSONArray) {
			bufferObject(((JSONArray) obj).opt(pos));
		} else if (obj instanceof JSONObject) {
			// The key goes through bufferObject so it is quoted as a JSON string.
			String name = objectNames.optString(pos);
			bufferObject(name);
			bufferString(":");
			bufferObject(((JSONObject) obj).opt(name));
		} else {
			bufferObject(obj);
		}
		pos++;
		
		// Keeps filling until count bytes are staged, but stops as soon as a child exists, since
		// siblings buffered now would come out before the child's bytes.
		return childInput != null || buffer.size() >= count || fillBuffer(count);
	}
	
	@Override
	public int read(byte[] buff, int offset, int count) throws IOException {
		if (!buffer.isEmpty()) {
			int size = buffer.size();
			// Copies at most count bytes, and clearing the subList view removes them from the
			// front of buffer.
			List<Byte> sub = buffer.subList(0, count>=size?size:count);
			final int result = sub.size();
			for (int k = 0; k < result; k++) {
				buff[offset+k] = sub.get(k);
			}
			sub.clear();
			return result;
		}
		
		if (childInput != null) {
			final int ret = childInput.read(buff, offset, count);
			if (ret != -1) {
				return ret;
			} else {
				childInput.close();
				childInput = null;
			}
		}
		
		buffer.ensureCapacity(count);
		
		if (fillBuffer(count)) {
			// Recurse so the freshly filled buffer or the new child is served.
			return read(buff, offset, count);
		} else {
			return -1;
		}
	}

	@Override
	public int read() throws IOException {
		if (!buffer.isEmpty()) {
			// Masking gives 0 to 255, so a byte never reads as -1.
			return buffer.remove(0) & 0xFF;
		}
		
		if (childInput != null) {
			final int ret = childInput.read();
			if (ret != -1) {
				return ret;
			} else {
				childInput.close();
				childInput = null;
			}
		}
		
		if (fillBuffer(1)) {
			return buffer.remove(0) & 0xFF;
		} else {
			return -1;
		}
	}
}
