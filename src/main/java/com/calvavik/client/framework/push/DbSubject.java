package com.calvavik.client.framework.push;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its observers that the push messages kept in the database changed. Call it on the main
 * thread: observers update views.
 */
public final class DbSubject {

	private static final DbSubject instance = new DbSubject();

	private final List<Observer> observers = new ArrayList<Observer>();

	private DbSubject() {
	}

	public static DbSubject getInstance() {
		return instance;
	}

	public synchronized void addObserver(Observer observer) {
		observers.add(observer);
	}

	public synchronized void removeObserver(Observer observer) {
		observers.remove(observer);
	}

	public void notifyMessageChanged() {
		List<Observer> copy;
		synchronized (this) {
			copy = new ArrayList<Observer>(observers);
		}
		for (Observer observer : copy) {
			observer.notifyMessageChanged();
		}
	}
}
