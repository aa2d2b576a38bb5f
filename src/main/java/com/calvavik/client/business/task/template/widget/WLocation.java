/*
 * Text field prefilled with the current address name from the LBS singleton when it is created;
 * with no address available it starts empty.
 */
package com.calvavik.client.business.task.template.widget;

import android.content.Context;
import android.widget.EditText;

import com.calvavik.client.framework.lbs.LBS;
import com.calvavik.client.framework.lbs.XAddress;

/**
 * get current location
 */
public final class WLocation extends WEditText {

	public WLocation(Context context) {
		super(context);

		XAddress xaddr = LBS.getInstance().getAddress();
		if ( xaddr != null ) {
			EditText et = getView();
			et.setText(xaddr.getAddressName());
		}
	}
}
