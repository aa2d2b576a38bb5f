/*
 * Free-text widget built on an EditText. parse applies an optional hint and a line count: one line
 * gives single-line mode, and more lines give a fixed height with vertical scrolling. getValue
 * returns the typed text.
 */
package com.calvavik.client.business.task.template.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.widget.EditText;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;

import org.json.JSONObject;

/**
 * EditText<br>
 * EditText widget has those Attributes:<br>
 * <ul>
 * <li>hint,String</li>
 * <li>lines,Integer</li>
 * </ul>
 */
public class WEditText extends Widget<EditText> {

	public WEditText(Context context) {
		super(context);

		EditText et = getView();
		if ( et != null ) {
			et.setTextSize(16);
			et.setTextColor(Color.BLACK);
			et.setBackgroundResource(R.drawable.modle_edittext_define);
		}
	}

	/**
	 * parse widget configuration
	 */
	@Override
	public void parse(JSONObject widget) {
		super.parse(widget);

		EditText et = getView();
		try {
			if ( widget.has("hint") ) {
				et.setHint(widget.getString("hint"));
			}
			int linesNum = 1;
			
			// The inner try keeps a bad lines value from reaching the outer catch; a non-integer
			// is logged, the default of 1 is kept, and any hint already set stays.
			try{
				if ( widget.has("lines") ) {
					linesNum = widget.getInt("lines");
				}
			} catch (Exception e) {
				DebugLog.e(getTAG(), "parse()", e);
			}
			
			if(linesNum < 1){
				linesNum = 1;
			}
			
			if ( linesNum == 1 ) {
				et.setSingleLine();
			} else {
				et.setLines(linesNum);
				et.setVerticalScrollBarEnabled(true);
				et.setMovementMethod(ScrollingMovementMethod.getInstance());
			}

		} catch (Exception e) {
			DebugLog.e(getTAG(), "parse()", e);
		}
	}

	@Override
	protected String getValue() {
		return getView().getText().toString();
	}
}
