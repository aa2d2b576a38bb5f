package com.calvavik.client.framework.net;

/**
 * A GET request; subclasses build the URL in request() and call get().
 */
public abstract class RequestGet<T extends RequestResult> extends Request<T> {

	/** authorization: the Authorization header's value, null for none. */
	protected T get(String url, String authorization) {
		return execute("GET", url, null, null, authorization);
	}
}
