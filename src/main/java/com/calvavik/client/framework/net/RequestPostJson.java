package com.calvavik.client.framework.net;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A POST of a JSON body; subclasses build the body in request() and call post().
 */
public abstract class RequestPostJson<T extends RequestResult> extends Request<T> {

	/** authorization: the Authorization header's value, null for none. */
	protected T post(String url, JSONObject body, String authorization) {
		String text = body == null ? "{}" : body.toString();
		return execute("POST", url, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8),
				authorization);
	}
}
