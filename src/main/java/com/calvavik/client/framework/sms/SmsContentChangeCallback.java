package com.calvavik.client.framework.sms;

/**
 * Told the code found in the newest SMS (a String).
 */
public interface SmsContentChangeCallback {

	void onChange(Object msg);
}
