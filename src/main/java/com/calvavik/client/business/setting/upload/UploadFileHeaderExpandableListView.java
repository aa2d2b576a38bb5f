package com.calvavik.client.business.setting.upload;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * An expandable list whose top shows, while a group's files scroll under it, that group's header.
 */
public class UploadFileHeaderExpandableListView extends ExpandableListView {

	private View headerView;

	public UploadFileHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The view drawn pinned at the top; the adapter fills it for the group under it. */
	public void setHeaderView(View headerView) {
		this.headerView = headerView;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		long position = getExpandableListPosition(getFirstVisiblePosition());
		if (headerView == null || getPackedPositionType(position) != PACKED_POSITION_TYPE_CHILD
				|| !(getExpandableListAdapter() instanceof UploadFileHeaderExpandableAdapter)) {
			return;
		}
		((UploadFileHeaderExpandableAdapter) getExpandableListAdapter()).configureHeader(headerView,
				getPackedPositionGroup(position));
		headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerView.layout(0, 0, getWidth(), headerView.getMeasuredHeight());
		drawChild(canvas, headerView, getDrawingTime());
	}
}
