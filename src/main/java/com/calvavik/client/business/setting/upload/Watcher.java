/*
 * Observer side: the single callback a Watched subject can invoke on each Watcher.
 */
package com.calvavik.client.business.setting.upload;

public interface Watcher {

	public void update();

}
