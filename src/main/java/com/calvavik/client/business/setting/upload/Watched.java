/*
 * Subject side of an observer pair: registers and removes Watchers and notifies them.
 */
package com.calvavik.client.business.setting.upload;

public interface Watched {

	public void addWatcher(Watcher watcher);

	public void removeWatcher(Watcher watcher);

	public void notifyWatchers();

}
