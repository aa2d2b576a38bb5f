/*
 * Callback taking a code and a view tag to turn a page.
 */
package com.calvavik.client.business.account;

public interface HorizontalScrollInViewGroupListener {
	public void turnPage(int what, int forceViewTag);
}
