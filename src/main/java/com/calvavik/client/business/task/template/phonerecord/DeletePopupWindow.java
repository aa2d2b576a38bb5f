package com.calvavik.client.business.task.template.phonerecord;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;

/**
 * The delete button that pops up over a long-pressed recording row. Its click goes to the list's
 * OnDeleteClick, which deletes the recording and dismisses the popup; a touch outside closes it.
 */
public final class DeletePopupWindow extends PopupWindow {

	private static final String TAG = DeletePopupWindow.class.getSimpleName();

	public interface OnDeleteClick {
		void onClick();
	}

	private OnDeleteClick onDeleteClick;

	/**
	 * @param height the row's height, so the popup covers the row
	 */
	public DeletePopupWindow(Activity activity, int height) {
		super(activity);
		Button deleteBtn = new Button(activity);
		deleteBtn.setText(R.string.callrec_delete);
		deleteBtn.setTextColor(Color.WHITE);
		deleteBtn.setBackgroundResource(R.color.btn_red);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.d(TAG, "onClick()");
				if (onDeleteClick != null) {
					onDeleteClick.onClick();
				}
			}
		});
		setContentView(deleteBtn);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(height);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setOnDeleteClick(OnDeleteClick onDeleteClick) {
		this.onDeleteClick = onDeleteClick;
	}

	/** Shows the popup at the offset from the anchor's bottom-left corner. */
	public void show(View anchor, int x, int y, int gravity) {
		showAsDropDown(anchor, x, y, gravity);
	}
}
