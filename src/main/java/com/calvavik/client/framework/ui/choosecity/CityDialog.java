/*
 * Shows a two-level choice in a single ListView: first the province names, then, after a tap, that
 * province's cities. The province field records which level is showing, and the click handler
 * reads it to decide between loading the next list and reporting a result. Choosing a city sends
 * "province city" to the listener, if one is set, and closes the dialog.
 */
package com.calvavik.client.framework.ui.choosecity;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.dialog.CustomDialog;

/**
 * Picks a province, then one of its cities; the listener gets "province city".
 */
public class CityDialog extends CustomDialog {

	public interface OnSelectedListenner {
		void onSelected(String path);
	}

	/**
	 * Each row holds the province name at index 0 followed by its cities, so a city list is the
	 * row without its first element.
	 */
	private static final String[][] CITIES = {
			{ "北京市", "东城区", "西城区", "朝阳区", "海淀区" },
			{ "上海市", "黄浦区", "徐汇区", "浦东新区" },
			{ "广东省", "广州市", "深圳市", "珠海市", "东莞市" },
			{ "江苏省", "南京市", "苏州市", "无锡市" },
			{ "浙江省", "杭州市", "宁波市", "温州市" },
			{ "四川省", "成都市", "绵阳市" },
			{ "湖北省", "武汉市", "宜昌市" }, };

	private OnSelectedListenner onSelectedListenner;
	private final TextView titleView;
	private final ListView listView;
	/**
	 * -1 while provinces are listed; otherwise the CITIES row whose cities are showing.
	 */
	private int province = -1;

	public CityDialog(Activity activity) {
		super(activity);
		int padding = UIUtil.dip2px(activity, 12);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		titleView = new TextView(activity);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(18);
		titleView.setPadding(padding, padding, padding, padding);
		layout.addView(titleView);
		listView = new ListView(activity);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (province < 0) {
					showCities(position);
				} else {
					if (onSelectedListenner != null) {
						// City position p maps to row index p + 1, past the name. Tapping 广东省 (row
						// 2) and then position 1 gives CITIES[2][2], so the listener receives "广东省
						// 深圳市".
						onSelectedListenner.onSelected(CITIES[province][0] + " " + CITIES[province][position + 1]);
					}
					// Closes whether or not a listener was set.
					dismiss();
				}
			}
		});
		layout.addView(listView);
		setContentView(layout);
		// Four fifths of the screen width, for example 864 px on a 1080 px display.
		setWindowWidth(activity.getResources().getDisplayMetrics().widthPixels * 4 / 5);
		showProvinces();
	}

	private void showProvinces() {
		province = -1;
		titleView.setText(R.string.framework_choose_province);
		String[] names = new String[CITIES.length];
		for (int i = 0; i < CITIES.length; i++) {
			names[i] = CITIES[i][0];
		}
		listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
	}

	private void showCities(int index) {
		province = index;
		titleView.setText(CITIES[index][0]);
		String[] names = new String[CITIES[index].length - 1];
		System.arraycopy(CITIES[index], 1, names, 0, names.length);
		listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
	}

	public void setOnSelectedListenner(OnSelectedListenner onSelectedListenner) {
		this.onSelectedListenner = onSelectedListenner;
	}
}
