/*
 * Builds the Country list lazily, once, from NAMES, and hands the same unmodifiable list to every
 * caller. The lock on getCountrys keeps two threads from building it twice.
 */
package com.calvavik.client.business.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A country a form can offer (WCountryComboBox), from a fixed list.
 */
public final class Country {

	private static final String[] NAMES = { "中国", "美国", "英国", "法国", "德国", "俄罗斯", "日本", "韩国", "印度",
			"加拿大", "澳大利亚", "巴西", "新加坡", "其他" };

	private static List<Country> countrys;

	private final String countryName;

	private Country(String countryName) {
		this.countryName = countryName;
	}

	public static synchronized List<Country> getCountrys() {
		if (countrys == null) {
			List<Country> list = new ArrayList<Country>();
			for (String name : NAMES) {
				list.add(new Country(name));
			}
			// Unmodifiable, because every caller shares this one list.
			countrys = Collections.unmodifiableList(list);
		}
		return countrys;
	}

	public String getCountryName() {
		return countryName;
	}
}
