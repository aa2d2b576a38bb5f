/*
 * Stacks three full-width buttons: camera, gallery and cancel. The first two call whichever
 * callback the caller has set, and only cancel closes the dialog.
 */
package com.calvavik.client.framework.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calvavik.client.R;

/**
 * Lets the user take a photo or pick one from the gallery.
 */
public class ImageChooseDialog extends CustomDialog {

	public interface OnOpenCameraClick {
		void onClick();
	}

	public interface OnPickImageClick {
		void onClick();
	}

	private OnOpenCameraClick onOpenCameraClick;
	private OnPickImageClick onPickImageClick;

	public ImageChooseDialog(Activity activity) {
		super(activity);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		Button camera = addButton(layout, R.string.framework_image_choose_camera);
		camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Neither this button nor the gallery button dismisses the dialog, so a callback
				// that moves on has to close it itself. With no callback set, the tap does
				// nothing.
				if (onOpenCameraClick != null) {
					onOpenCameraClick.onClick();
				}
			}
		});
		Button pick = addButton(layout, R.string.framework_image_choose_pick);
		pick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onPickImageClick != null) {
					onPickImageClick.onClick();
				}
			}
		});
		Button cancel = addButton(layout, R.string.framework_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(layout);
	}

	/**
	 * Buttons take the layout's context and appear top to bottom in the order they are added.
	 */
	private Button addButton(LinearLayout layout, int textId) {
		Button button = new Button(layout.getContext());
		button.setText(textId);
		layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return button;
	}

	public void setOnOpenCameraClick(OnOpenCameraClick onOpenCameraClick) {
		this.onOpenCameraClick = onOpenCameraClick;
	}

	public void setOnPickImageClick(OnPickImageClick onPickImageClick) {
		this.onPickImageClick = onPickImageClick;
	}
}
