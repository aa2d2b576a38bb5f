/*
 * Builds form widgets in code and appends them to a caller's LinearLayout: titles, body text,
 * plain edit boxes, embedded HTML, labelled single-line and multi-line inputs, spinners and radio
 * groups. Every method creates fresh views from the given context. Most give the control the
 * caller's id so it can be found again after the layout is built. The labelled variants put a
 * black-text label and the control in a horizontal row, colour both with the given colour and add
 * the row to the container. setSendMsgForEditText alone returns its view instead of adding it.
 */
package com.calvavik.client.business.task;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.framework.ui.UIUtil;

public class LayoutStructure {
	/**
	 * One LayoutParams instance that wraps both dimensions. The same object is shared by every
	 * edit box, WebView and radio group this instance lays out.
	 */
	private LinearLayout.LayoutParams LP_WW = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	public LayoutStructure(){
		
	}
	/**
	 * 输出标题
	 * @param ll LinearLayout容器
	 * @param ctx 上下文
	 * @param color 颜色值
	 * @param msg 文本内容
	 */
	public void setSendMsgForTitle(LinearLayout ll,Context ctx, int color, String msg,int id) {
		// Title style: 20sp black text on the given background colour, carrying the caller's id.
		TextView tv = new TextView(ctx);
		tv.setText(msg);
		tv.setTextSize(20);
		tv.setId(id);
		tv.setTextColor(Color.BLACK);
		tv.setBackgroundColor(color);
		ll.addView(tv);
	}
	/**
	 * 输出正文
	 * @param ll LinearLayout容器
	 * @param ctx 上下文
	 * @param color 颜色值
	 * @param msg 文本内容
	 */
	public void setSendMsgForText(LinearLayout ll,Context ctx, int color, String msg,int id) {
		// Same as the title, but at 17sp.
		TextView tv = new TextView(ctx);
		tv.setText(msg);
		tv.setTextSize(17);
		tv.setId(id);
		tv.setTextColor(Color.BLACK);
		tv.setBackgroundColor(color);
		ll.addView(tv);
	}

	/**
	 * 输出EditText（无标签，无颜色，无背景）
	 * @param ctx 上下文
	 * @param color 颜色值
	 * @param msg 文本内容
	 */
	public EditText setSendMsgForEditText(Context ctx, int color, String msg,int id) {
		EditText bt = new EditText(ctx);
		// The literal string "null" counts as no value, so the box stays empty. Its width is fixed
		// at 300 pixels.
		if(!("null".equals(msg))){
			bt.setText(msg);
		}
		bt.setWidth(300);
		bt.setId(id);
		bt.setLayoutParams(LP_WW);
		return bt;
	}

	/**
	 * 输出WebView
	 * @param ll LinearLayout容器
	 * @param ctx 上下文
	 * @param color 颜色值
	 * @param url HTML内容
	 */
	public void setSendMsgForWebView(LinearLayout ll,Context ctx, int color, String url,int id) {
		WebView web;
		web = new WebView(ctx);
		// The url argument is treated as HTML markup, not an address. It is loaded with a fixed
		// base URL so relative links resolve, and an empty string leaves the view blank.
		if(!("".equals(url))){
			web.loadDataWithBaseURL("http://www.taskhub.example/", url, "text/html", "UTF-8", "");
		}
		// The 300 by 300 minimum keeps the view visible even when it wraps little or no content.
		web.setMinimumWidth(300);
		web.setMinimumHeight(300);
		web.setId(id);
		web.setLayoutParams(LP_WW);
		ll.addView(web);
	}
	/**
	 * 输出key和输入框（水平布局）
	 * @param ll LinearLayout容器
	 * @param ctx 上下文
	 * @param color 颜色值
	 * @param key 前标签文本内容
	 * @param value 未使用
	 */
	public void setSendMsgForkeyAndValue(LinearLayout ll,Context ctx, int color, String key, String value,int id) {
		LinearLayout ll2 = new LinearLayout(ctx);
		ll2.setBackgroundColor(color);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		TextView tv = new TextView(ctx);
		tv.setBackgroundColor(color);
		tv.setText(key);
		tv.setTextColor(Color.BLACK);
		ll2.addView(tv);
		EditText bt = new EditText(ctx);
		bt.setId(id);
		// The width is read from a dimension resource and passed through UIUtil.dip2px. The 35
		// height goes through the same conversion.
		float viewWith = ctx.getResources().getDimension(
				R.dimen.viewpager_EditText_With);
		
		bt.setWidth(UIUtil.dip2px(ctx, viewWith/1.0f));
		bt.setHeight(UIUtil.dip2px(ctx, 35));
		bt.setBackgroundResource(R.drawable.my_edittext);
		bt.setTextColor(Color.BLACK);
		bt.setLayoutParams(LP_WW);
		ll2.addView(bt);
		ll.addView(ll2);

	}
	/**
	 * 输出key和多行输入框（水平布局）
	 * @param ll LinearLayout容器
	 * @param ctx 上下文
	 * @param color 颜色值
	 * @param key 前标签文本内容
	 * @param value 未使用
	 */
	public void setSendMsgForkeyAndContent(LinearLayout ll,Context ctx, int color, String key, String value, int id) {
		LinearLayout ll2 = new LinearLayout(ctx);
		ll2.setBackgroundColor(color);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		TextView tv = new TextView(ctx);
		tv.setBackgroundColor(color);
		tv.setText(key);
		tv.setTextColor(Color.BLACK);
		ll2.addView(tv);
		EditText bt = new EditText(ctx);
		bt.setId(id);
		float viewWith = ctx.getResources().getDimension(
				R.dimen.viewpager_EditText_With);
		bt.setWidth(UIUtil.dip2px(ctx, viewWith/1.0f));
		
		// The box is 150 units tall with top-left gravity, so text starts at the top. Its hint
		// comes from a string resource.
		bt.setHeight(UIUtil.dip2px(ctx, 150));
		bt.setTextColor(Color.BLACK);
		bt.setHint(R.string.input_agent);
		bt.setGravity(Gravity.TOP | Gravity.LEFT);
		bt.setCursorVisible(true);
		bt.setBackgroundResource(R.drawable.my_edittext);
		
		bt.setLayoutParams(LP_WW);

		ll2.addView(bt);
		ll.addView(ll2);

	}
	/**
	 * 输出key和下拉列表框（水平布局）
	 * @param ll LinearLayout容器
	 * @param ctx 上下文
	 * @param color 颜色值
	 * @param key 前标签文本内容
	 * @param value 后标签下拉列表数组
	 */
	public void setSendMsgForkeyAndSpinner(LinearLayout ll,Context ctx, int color, String key,String[] value,int id) {
		LinearLayout ll2 = new LinearLayout(ctx);
		ll2.setBackgroundColor(color);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		TextView tv = new TextView(ctx);
		tv.setBackgroundColor(color);
		tv.setText(key);
		tv.setTextColor(Color.BLACK);
		ll2.addView(tv);
		Spinner spin = new Spinner(ctx);
		ArrayAdapter<String> aa = new ArrayAdapter<String>(ctx,
		android.R.layout.simple_spinner_item, value);
		spin.setAdapter(aa);
		// Sets the selected item's view to black text each time a selection is made.
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
				((TextView) view).setTextColor(Color.BLACK);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		spin.setId(id);
		// The spinner uses its own LayoutParams, not LP_WW. Its width comes from a dimension
		// resource through UIUtil.dip2px and its height wraps the content.
		float spinnerWidth = ctx.getResources().getDimension(
				R.dimen.viewpager_Spinner_With);
		
		aa
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spin.setLayoutParams(new LinearLayout.LayoutParams(
				UIUtil.dip2px(ctx, spinnerWidth/1.0f), LinearLayout.LayoutParams.WRAP_CONTENT));
		ll2.addView(spin);
		ll.addView(ll2);
	}
	/**
	 * 输出下拉列表
	 * @param ll LinearLayout容器
	 * @param ctx 上下文
	 * @param color 颜色值
	 * @param value 下拉列表数组
	 */
	public void setSendMsgForSpinner(LinearLayout ll,Context ctx, int color,
			String[] value) {
		// Unlike setSendMsgForkeyAndSpinner, this one sets no id, label or listener, and wraps the
		// spinner in a vertical row.
		LinearLayout ll2 = new LinearLayout(ctx);
		ll2.setBackgroundColor(color);
		ll2.setOrientation(LinearLayout.VERTICAL);
		Spinner spin = new Spinner(ctx);
		ArrayAdapter<String> aa = new ArrayAdapter<String>(ctx,
				android.R.layout.simple_spinner_item, value);
		spin.setAdapter(aa);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		float spinnerWidth = ctx.getResources().getDimension(R.dimen.viewpager_Spinner_With);
		spin.setLayoutParams(new LinearLayout.LayoutParams(
				UIUtil.dip2px(ctx, spinnerWidth/1.0f), LinearLayout.LayoutParams.WRAP_CONTENT));
		ll2.addView(spin);
		ll.addView(ll2);
	}
	/**
	 * 输出单选按钮
	 * @param ll LinearLayout容器
	 * @param ctx 上下文
	 * @param color 颜色值
	 * @param item 后标签单选框数组
	 */
	public void setSendMsgForRadioButton(LinearLayout ll,Context ctx, int color,String[] item) {
		LinearLayout ll2 = new LinearLayout(ctx);
		ll2.setBackgroundColor(color);
		ll2.setOrientation(LinearLayout.VERTICAL);
		RadioGroup rg = new RadioGroup(ctx);
		rg.setOrientation(RadioGroup.HORIZONTAL);
		// Adds one button per array entry, each with 20sp black text and a margin of 10 left and 2
		// top. An empty array gives an empty group, and the buttons get no ids.
		for (int i = 0; i < item.length; i++) {
			RadioButton btn = new RadioButton(ctx);
			btn.setTextSize(20);
			RadioGroup.LayoutParams btnParam = new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			btnParam.leftMargin = 10;
			btnParam.topMargin = 2;
			btn.setText(item[i]);
			btn.setTextColor(Color.BLACK);
			rg.addView(btn, btnParam);
		}
		rg.setLayoutParams(LP_WW);
		ll2.addView(rg);
		ll.addView(ll2);
	}
}
