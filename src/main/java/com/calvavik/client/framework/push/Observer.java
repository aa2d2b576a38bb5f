package com.calvavik.client.framework.push;

/**
 * Told by DbSubject when the kept push messages changed.
 */
public interface Observer {
	void notifyMessageChanged();
}
