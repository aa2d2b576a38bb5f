/*
 * Subclasses ProgressDialog with a private constructor, so instances come only from createDialog,
 * which passes the context through.
 */
package com.calvavik.client.framework.ui;

import android.content.Context;

import com.calvavik.client.framework.ui.dialog.ProgressDialog;

/**
 * A spinner dialog with a message.
 */
public class CustomProgressDialog extends ProgressDialog {

	private CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog createDialog(Context context) {
		return new CustomProgressDialog(context);
	}
}
