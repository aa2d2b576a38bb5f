package com.calvavik.client.framework.ui.adapter;

import java.util.ArrayList;
import java.util.List;

import android.widget.BaseAdapter;

/**
 * A list adapter over a list of items; subclasses build the rows.
 */
public abstract class ItemAdapter<T extends Item> extends BaseAdapter {

	private List<T> items;

	protected ItemAdapter(List<T> items) {
		this.items = items == null ? new ArrayList<T>() : items;
	}

	public List<T> getItems() {
		return items;
	}

	/**
	 * Shows the given list instead of the current one.
	 */
	public void setItems(List<T> items) {
		this.items = items == null ? new ArrayList<T>() : items;
		notifyDataSetChanged();
	}

	/**
	 * Removes the object from the list if it is there.
	 */
	public void remove(Object item) {
		if (items.remove(item)) {
			notifyDataSetChanged();
		}
	}

	public T get(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
