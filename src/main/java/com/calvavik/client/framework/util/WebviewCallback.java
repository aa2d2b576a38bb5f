/*
 * Receives the boolean result of an asynchronous URL reachability check.
 */
package com.calvavik.client.framework.util;

public interface WebviewCallback{
	public void isValid(boolean valid);
}
