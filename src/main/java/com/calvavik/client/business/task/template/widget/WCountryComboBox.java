/*
 * Combo box filled at construction with the names from Country.getCountrys(), in list order; a
 * values config with two or more entries later replaces them.
 */
package com.calvavik.client.business.task.template.widget;

import android.content.Context;

import com.calvavik.client.business.data.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * define country list
 */
public class WCountryComboBox extends WComboBox {
	public WCountryComboBox(Context context) {
		super(context);

		List<String> countrys = new ArrayList<String>();
		List<Country> countryList = Country.getCountrys();
		for (Country item : countryList) {
			countrys.add(item.getCountryName());
		}

		setData(countrys);
	}
}
