/*
 * Single-choice widget that builds one RadioButton per pipe-separated entry of the values config
 * and lays them out in a horizontal RadioGroup. getValue returns the checked button's label, or an
 * empty string when none is checked.
 */
package com.calvavik.client.business.task.template.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.ui.UIUtil;

import org.json.JSONObject;

public class WRadioGroup extends Widget<RadioGroup> {

	public WRadioGroup(Context context) {
		super(context);
	}

	/**
	 * parse widget configuration
	 */
	@Override
	public void parse(JSONObject widget) {
		super.parse(widget);

		String defaultValue = "";
		try {
			defaultValue = widget.getString("defaultValue").trim();
		} catch (Exception e) {
			DebugLog.e(getTAG(), "parse()", e);
		}
		
		String values = null;
		try {
			// Unlike WComboBox, a missing values key is logged here.
			values = widget.getString("values");
		} catch (Exception e) {
			DebugLog.e(getTAG(), "parse()", e);
		}
		
		if (values != null) {
			String[] items = values.split("\\|");
			// Fewer than two entries create no buttons at all, so the group stays empty.
			if (items != null && items.length > 1) {
				
				RadioGroup radioGroup = getView();
				radioGroup.setOrientation(RadioGroup.HORIZONTAL);
				// One params object is shared by every button after the first, giving each of them
				// a 10 dp left gap; for "A|B|C" the gap appears before B and C only.
				RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
				Context context = getContext();
				layoutParams.leftMargin = UIUtil.dip2px(context, 10);
				
				for (int i = 0; i < items.length; i++) {
					RadioButton newRB = new RadioButton(context);
					// Button ids are the list indexes 0 to n-1, and the checked id is later read
					// back through them.
					newRB.setId(i);
					newRB.setText(items[i]);
					newRB.setTextSize(16);
					newRB.setTextColor(Color.BLACK);
					
					// A defaultValue equal to an item's label checks that button; with no match,
					// nothing starts checked.
					if (defaultValue.equals(items[i])) {
						newRB.setChecked(true);
					}

					if (i > 0) {
						radioGroup.addView(newRB, layoutParams);
					} else {
						radioGroup.addView(newRB);
					}
				}
			}
		}
	}

	@Override
	protected String getValue() {
		RadioGroup radioGroup = getView();
		int id = radioGroup.getCheckedRadioButtonId();
		RadioButton radioButton = (RadioButton) radioGroup.findViewById(id);
		// With no checked button the group reports id -1, no button is found, and the empty string
		// is returned.
		if ( radioButton != null ) {
			return radioButton.getText().toString();
		}
		return "";
	}

}
