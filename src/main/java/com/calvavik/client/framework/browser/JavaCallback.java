package com.calvavik.client.framework.browser;

/**
 * What a page's script calls on the app: a method by name, with its parameters as JSON.
 */
public interface JavaCallback {
	void exec(String jobject, String method, String paramJson);
}
