/*
 * Adapter that fills one balance_item row per BalanceInfo, reusing views through ViewHolder. Each
 * row shows the task name, the price after an integral label, and the time followed by a
 * completion label.
 */
package com.calvavik.client.business.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.framework.ui.adapter.ItemAdapter;
import com.calvavik.client.framework.ui.adapter.ViewHolder;

import java.util.List;

/**
 * 类IntegralAdapter.java的实现描述：积分记录adapter
 * 
 */
final class IntegralAdapter extends ItemAdapter<BalanceInfo> {
	public IntegralAdapter(List<BalanceInfo> infos) {
		super(infos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BalanceInfo info = getItem(position);
		String prices = info.getTaskPrice();
		String taskNames = info.getTaskName();
		ViewHolder viewHolder = ViewHolder.getViewHolder(position,
				R.layout.balance_item, convertView, parent);
		TextView nameTv = (TextView) viewHolder
				.getWidgetView(R.id.balance_name);
		TextView timeTv = (TextView) viewHolder
				.getWidgetView(R.id.balance_time);
		TextView priceTv = (TextView) viewHolder
				.getWidgetView(R.id.balance_price);
		nameTv.setText(taskNames);
		// The label is read from the application's resources, so no view Context is needed.
		priceTv.setText(MyApp.getApp().getResources()
				.getString(R.string.integral) + prices);
		String taskExcuteTime = info.getTaskExcuteTime();
		// Turns a timestamp such as YYYY-MM-DDThh:mm:ss into YYYY-MM-DD hh:mm:ss; the time must be
		// non-null here.
		if (taskExcuteTime.contains("T")) {
			taskExcuteTime = taskExcuteTime.replaceAll("T", " ");
		}
		timeTv.setText(taskExcuteTime
				+ MyApp.getApp().getResources()
						.getString(R.string.balanceAdapter_task_done));

		return viewHolder.getConvertView();
	}

}
