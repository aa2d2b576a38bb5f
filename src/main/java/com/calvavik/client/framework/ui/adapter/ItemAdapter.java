package com.calvavik.client.framework.ui.adapter;

import java.util.List;

/**
 * A list adapter over a list of items; subclasses build the rows.
 */
public abstract class ItemAdapter<T extends Item> extends MyTaskItemAdapter<T> {

	protected ItemAdapter(List<T> items) {
		super(items);
	}

	public List<T> getItems() {
		return items;
	}

	/**
	 * Removes the object from the list if it is there.
	 */
	public void remove(Object item) {
		if (items.remove(item)) {
			notifyDataSetChanged();
		}
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}
}
