/*
 * City picker built on a TextView styled like the text fields; a tap opens a CityDialog centred on
 * screen, and the chosen path becomes the text that getValue returns.
 */
package com.calvavik.client.business.task.template.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.framework.ui.choosecity.CityDialog;

public class WChineseCityComboBox extends Widget<TextView> {

	public WChineseCityComboBox(final Context context) {
		super(context);
		
		TextView tv = getView();
		if ( tv != null ) {
			tv.setTextSize(16);
			tv.setTextColor(Color.BLACK);
			tv.setBackgroundResource(R.drawable.modle_edittext_define);
			tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The widget's Context must be an Activity, but the cast is only tried on a
					// tap, not at construction.
					CityDialog dia = new CityDialog((Activity)context);
					dia.setOnSelectedListenner(new CityDialog.OnSelectedListenner() {
						
						@Override
						public void onSelected(String path) {
							// Each selection overwrites the previous text, so only the latest
							// chosen path is kept.
							getView().setText(path);
						}
					});
					dia.show(Gravity.CENTER, 0, 0);
				}
			});
		}
	}
	
	@Override
	protected String getValue() {
		return getView().getText().toString();
	}

}
