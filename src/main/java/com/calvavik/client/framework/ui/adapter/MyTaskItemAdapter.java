package com.calvavik.client.framework.ui.adapter;

import java.util.ArrayList;
import java.util.List;

import android.widget.BaseAdapter;

/**
 * A list adapter over any list; subclasses build the rows.
 */
public abstract class MyTaskItemAdapter<T> extends BaseAdapter {

	List<T> items;

	protected MyTaskItemAdapter(List<T> items) {
		this.items = items == null ? new ArrayList<T>() : items;
	}

	/**
	 * Shows the given list instead of the current one.
	 */
	public void setItems(List<T> items) {
		this.items = items == null ? new ArrayList<T>() : items;
		notifyDataSetChanged();
	}

	public T get(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
