/*
 * Combo box that adds nothing to WComboBox; its Spinner comes from the parent's Widget<Spinner>
 * type argument.
 */
package com.calvavik.client.business.task.template.widget;

import android.content.Context;

public class WAgeComboBox extends WComboBox {
	public WAgeComboBox(Context context) {
		super(context);
	}
}
