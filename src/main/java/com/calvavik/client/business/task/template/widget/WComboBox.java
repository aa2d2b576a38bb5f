/*
 * Drop-down choice widget that pairs a Spinner with a string ArrayAdapter which starts empty.
 * parse fills the adapter from a pipe-separated values string and selects the default entry, and
 * getValue returns the selected text.
 */
package com.calvavik.client.business.task.template.widget;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.calvavik.client.base.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class WComboBox extends Widget<Spinner> {

	private ArrayAdapter<String> adapter;

	public WComboBox(Context context) {
		super(context);

		adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, new ArrayList<String>());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = getView();
		spinner.setAdapter(adapter);

		// The adapter is still empty at this point, so this selection has nothing to select until
		// data is added.
		spinner.setSelection(0);
	}

	/**
	 * parse widget configuration
	 */
	@Override
	public void parse(JSONObject widget) {
		super.parse(widget);

		String defaultValue = "";
		try {
			// A missing defaultValue is logged and leaves "", which matches no item unless an item
			// is itself empty.
			defaultValue = widget.getString("defaultValue").trim();
		} catch (Exception e) {
			DebugLog.e(getTAG(), "parse()", e);
		}

		String values = null;
		try {
			values = widget.getString("values");
		} catch (Exception e) {
		}
		if (values != null) {
			// split takes a regex, so the pipe is escaped; "male|female" gives two items. A single
			// item such as "only" fails the length check and leaves the current list, for example
			// the country names, as it is.
			String[] items = values.split("\\|");
			if (items != null && items.length > 1) {
				setData(Arrays.asList(items));

				// The loop does not stop at a match, so if the items hold duplicates the last
				// matching index ends up selected.
				for (int i = 0; i < items.length; i++) {
					if (defaultValue.equals(items[i])) {
						getView().setSelection(i);
					}
				}
			}
		}
	}

	@Override
	protected String getValue() {
		return (String) getView().getSelectedItem();
	}

	protected void setData(List<String> dataset) {
		// Clearing first means each call replaces the whole list rather than appending to it.
		adapter.clear();
		for (String data : dataset) {
			adapter.add(data);
		}
		adapter.notifyDataSetChanged();
	}
}
