package com.calvavik.client.business.account;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.framework.ui.adapter.ItemAdapter;
import com.calvavik.client.framework.ui.adapter.ViewHolder;
import com.calvavik.client.framework.util.Helper;

import java.util.List;

final class BalanceAdapter extends ItemAdapter<BalanceInfo> {

	public BalanceAdapter(List<BalanceInfo> items) {
		super(items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BalanceInfo balaceInfo = getItem(position);
		String taskPrice = balaceInfo.getTaskPrice();
		String taskName = balaceInfo.getTaskName();
		String apliy_withdraw = Helper.getResourcesString(MyApp.getApp(), R.string.apply_withdrawals);
		String succeed = Helper.getResourcesString(MyApp.getApp(), R.string.succeed);
		String task_finish = Helper.getResourcesString(MyApp.getApp(), R.string.balanceAdapter_task_done);
		ViewHolder holder = ViewHolder.getViewHolder(position, R.layout.balance_item, convertView, parent);
		TextView name_tv = (TextView) holder.getWidgetView(R.id.balance_name);
		TextView time_tv = (TextView) holder.getWidgetView(R.id.balance_time);
		TextView price_tv = (TextView) holder.getWidgetView(R.id.balance_price);
		// An empty task name marks a withdrawal row, so the text is built from the price. For
		// example, a price of 50 gives the apply text, then 【50】, then the succeed text and "!".
		if (TextUtils.isEmpty(taskName)) {
			name_tv.setText(apliy_withdraw + "【" + taskPrice + "】" + succeed + "!");
		} else {
			name_tv.setText(taskName);
		}
		price_tv.setText("￥：" + taskPrice);
		String time = balaceInfo.getTaskExcuteTime();
		// Every "T" becomes a space, so yyyy-MM-ddTHH:mm:ss shows as a date and a time. The time
		// must not be null.
		if (time.contains("T")) {
			time = time.replaceAll("T", " ");
		}
		time_tv.setText(time + task_finish);
		return holder.getConvertView();
	}

}
