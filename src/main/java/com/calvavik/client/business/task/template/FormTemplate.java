/*
 * Turns the template screen into a form. It adds a scroll view holding an optional subtitle, a
 * table of widgets built from the template's "widgets" array, and the action buttons below that
 * table. When an action is clicked, doAction checks the required widgets. If they pass, it
 * collects every widget's KV plus the phone model and GPS position, and runs the action class.
 * finish hides the soft keyboard for each widget view before closing.
 */
package com.calvavik.client.business.task.template;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.task.template.action.ActionInfo;
import com.calvavik.client.business.task.template.action.IAction;
import com.calvavik.client.business.task.template.widget.Widget;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.lbs.LBS;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.util.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormTemplate extends DisplayTemplate {

	/**
	 * Filled by onCreateView in the order given in the JSON; doAction reads it for checks and
	 * values, and finish reads it to hide the keyboard.
	 */
	private List<Widget<?>> widgets = new ArrayList<Widget<?>>();

	private static final String TAG = FormTemplate.class.getSimpleName();

	/**
	 * Fixed ids let the RelativeLayout BELOW rules refer to the subtitle and to the widget table.
	 */
	private static final int ID_SUB_TITLE = 0x00998654;

	private static final int ID_WIDGET_TABLE = 0x00998655;

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout view = super.onCreateView(inflater, container,
				savedInstanceState);
		TemplateInfo templateInfo = getTemplateInfo();
		JSONObject jsonObject = null;
		try {
			// A parse failure leaves jsonObject null, so the base view is returned with no form
			// content, buttons or title.
			jsonObject = new JSONObject(templateInfo.getJson());
		} catch (Exception e) {
			DebugLog.e(TAG, "onCreateView()", e);
		}

		if (jsonObject != null) {
			Context context = getActivity();
			int width = UIUtil.dip2px(context, 20);

			ScrollView scrollView = new ScrollView(context);
			addContentView(scrollView);

			RelativeLayout relativeLayout = new RelativeLayout(context);
			scrollView.addView(relativeLayout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			String subTitle = null;
			try {
				// A missing "subTitle" is logged and leaves subTitle null; then no subtitle view
				// is added and the table is anchored under the title bar.
				subTitle = jsonObject.getString("subTitle");
				DebugLog.d(TAG, "subTitle = " + subTitle);
			} catch (Exception e) {
				DebugLog.e(TAG, "onCreateView()", e);
			}
			if (!TextUtils.isEmpty(subTitle)) {
				TextView textView = new TextView(context);
				textView.setTextSize(18);
				textView.setTextColor(Color.BLACK);
				textView.setText(subTitle);
				textView.setId(ID_SUB_TITLE);
				textView.setGravity(Gravity.CENTER);
				LayoutParams layoutParams = new LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.leftMargin = width;
				layoutParams.rightMargin = width;
				layoutParams.topMargin = UIUtil.dip2px(context, 25);
				relativeLayout.addView(textView, layoutParams);
			}

			TableLayout widgetTable = new TableLayout(context);
			widgetTable.setId(ID_WIDGET_TABLE);
			widgetTable.setColumnStretchable(1, true);
			int belowID = ID_SUB_TITLE;
			if (TextUtils.isEmpty(subTitle)) {
				belowID = R.id.title_bar;
			}
			LayoutParams layoutParams = new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.BELOW, belowID);
			layoutParams.leftMargin = width;
			layoutParams.rightMargin = width;
			layoutParams.topMargin = UIUtil.dip2px(context, 25);
			relativeLayout.addView(widgetTable, layoutParams);

			try {
				JSONArray jsonArray = jsonObject.getJSONArray("widgets");
				// The list is replaced, so a view created again does not keep widgets from an
				// earlier call.
				widgets = new ArrayList<Widget<?>>();
				for (int i = 0; i < jsonArray.length(); i++) {
					// The root object is reused for each widget entry; the steps after this loop
					// read the template through templateInfo, not through this variable.
					jsonObject = jsonArray.getJSONObject(i);
					String widgetName = jsonObject.getString("name");
					DebugLog.d(TAG, "widgetName = " + widgetName);
					Widget<?> widget = (Widget<?>) Helper.newInstance(context,
							widgetName);
					// Entries whose class name yields no instance are skipped and do not appear in
					// the table.
					if (widget != null) {
						widget.parse(jsonObject);
						widgets.add(widget);
						widgetTable.addView(widget);
					}
				}
			} catch (Exception e) {
				// An exception stops adding further widgets, but those already added stay, and the
				// action buttons and title are still set.
				DebugLog.e(TAG, "onCreateView()", e);
			}
			addActionButtons(relativeLayout, ID_WIDGET_TABLE, templateInfo);

			setTitle(templateInfo);
		}
		return view;
	}

	@Override
	protected void doAction(ActionInfo actionInfo) {
		super.doAction(actionInfo);
		DebugLog.d(TAG, "actionInfo = " + actionInfo);
		if (actionInfo != null) {
			List<String> widgetIds = actionInfo.getCheckWidgets();
			// An action with no checkWidgets requires every widget to pass check(); the first
			// failure returns without executing the action.
			if (widgetIds.isEmpty()) {
				for (int i = 0; i < widgets.size(); i++) {
					boolean check = widgets.get(i).check();
					if (!check) {
						return;
					}
				}
			} else {
				// Otherwise only the listed ids are checked: ids that match no widget are ignored,
				// and every widget sharing a listed id is checked.
				for (int i = 0; i < widgetIds.size(); i++) {
					String widgetId = widgetIds.get(i);
					for (int j = 0; j < widgets.size(); j++) {
						Widget<?> widget = widgets.get(j);
						if (!widgetId.equals(widget.getID())) {
							continue;
						}
						boolean check = widget.check();
						if (!check) {
							return;
						}
					}
				}
			}

			// Values come from all widgets, including those that were not checked.
			ArrayList<KV> kvs = new ArrayList<KV>();
			for (int i = 0; i < widgets.size(); i++) {
				KV kv = widgets.get(i).getKV();
				kvs.add(kv);
			}
			// T is inferred as KV here, so the action class must accept a list of KV.
			IAction<KV> action = getAction(actionInfo);
			if (action != null) {
				//add device info
				kvs.add(new KV("MobileType", Environments.getInstance().getPhoneModel()));
				//add lbs info
				String gps = LBS.getInstance().getAddress().getLongtitude() + "," + LBS.getInstance().getAddress().getLatitude();
				// The device and location entries go after the widget values, and only when an
				// action was created; Gps is "longitude,latitude", e.g. 116.3 and 39.9 give
				// "116.3,39.9".
				kvs.add(new KV("Gps", gps + ""));
				// The fragment itself is passed as the last argument to the action.
				action.execute(getUserInfo(), getTaskInfo(), getTemplateInfo(),
						kvs, this);
			}
		}
	}

	@Override
	public void finish() {
		Context context = getActivity();
		List<View> viewList = new ArrayList<View>();
		if (widgets != null) {
			for (Widget<?> widget : widgets) {
				View view = widget.getView();
				viewList.add(view);
			}
		}
		for (View view : viewList) {
			// Hides the soft keyboard for each widget's view before the fragment closes.
			UIUtil.hideSoftInput(context, view);
		}
		super.finish();
	}

	
}
