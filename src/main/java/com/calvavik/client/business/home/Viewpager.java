/*
 * Turns a JSON array of banner objects into ViewpagerInfo entries for the home pager, on top of
 * the RequestResult parsing done by super.parse. For each object the optional url, img, type and
 * content fields are copied, and content is stored as the remark. Errors are logged, and the
 * partly filled list is kept.
 */
package com.calvavik.client.business.home;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Viewpager extends RequestResult {

	private static final String TAG = Viewpager.class.getSimpleName();
	/**
	 * Starts empty and is filled in place by addBanners. setListViewPager swaps in the list that
	 * later calls append to.
	 */
	private List<ViewpagerInfo> listViewPager = new ArrayList<ViewpagerInfo>();

	public List<ViewpagerInfo> getListViewPager() {
		return listViewPager;
	}

	public void setListViewPager(List<ViewpagerInfo> listViewPager) {
		this.listViewPager = listViewPager;
	}

	@Override
	public Viewpager parse(String jsonStr) {
		super.parse(jsonStr);
		try {
			// the array is parsed again while at most three entries were collected
			addBanners(jsonStr);
			// With a two-entry array the list holds 2, then 4, and the later checks fail, so it
			// ends with 4 entries. A one-entry array ends with 4 copies (1, 2, 3, 4). An empty
			// array stays empty after all four passes.
			if (listViewPager.size() <= 3) {
				addBanners(jsonStr);
			}
			if (listViewPager.size() <= 3) {
				addBanners(jsonStr);
			}
			if (listViewPager.size() <= 3) {
				addBanners(jsonStr);
			}

		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);
		}

		return this;
	}

	/**
	 * Appends to the existing list and never clears it, so each call adds one entry per array
	 * element. A missing key leaves that field at ViewpagerInfo's default. A string that is not an
	 * array, or an element that is not an object, throws and is logged, and the entries already
	 * added stay in the list.
	 */
	public void addBanners(String jsonStr) {
		JSONArray arr;
		try {
			arr = new JSONArray(jsonStr);
			JSONObject obj = new JSONObject();
			for (int i = 0; i < arr.length(); i++) {
				obj = arr.getJSONObject(i);
				ViewpagerInfo viewpagger = new ViewpagerInfo();
				if (obj.has("url")) {
					String url = obj.getString("url");
					viewpagger.setUrl(url);
				}

				if (obj.has("img")) {
					String img = obj.getString("img");
					viewpagger.setImg(img);
				}

				if (obj.has("type")) {
					int type = obj.getInt("type");
					viewpagger.setType(type);
				}
				if (obj.has("content")) {
					String content = obj.getString("content");
					viewpagger.setRemark(content);
				}
				listViewPager.add(viewpagger);
			}
			
			
		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);
		}
	}
}
