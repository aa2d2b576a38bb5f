/*
 * List adapter that shows each SelectBean as a row with a folder or generic-file icon and its
 * name. Rows are reused through a Holder stored in the view tag.
 */
package com.calvavik.client.business.task.template.thirdupload;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvavik.client.R;

import java.util.ArrayList;

public class OUploadAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<OUploadActivity.SelectBean> data;

	public OUploadAdapter(Context context, ArrayList<OUploadActivity.SelectBean> data) {
		inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return data == null ? 0 : data.size();
	}

	@Override
	public OUploadActivity.SelectBean getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Inflates only when no recycled row is given; the Holder caches both child lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.oupload_item, null);
			holder = new Holder();
			holder.tvshow = (TextView) convertView.findViewById(R.id.oupload_item_tv);
			holder.icon = (ImageView) convertView.findViewById(R.id.oupload_item_icon);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		OUploadActivity.SelectBean sv = data.get(position);
		if (sv.isFile) {
			holder.icon.setImageResource(R.drawable.filetype_generic);
		} else {
			holder.icon.setImageResource(R.drawable.filetype_dir);
		}
		Log.i("TAG", "Name-->" + sv.pathName);
		holder.tvshow.setText(sv.pathName);

		return convertView;
	}

	/**
	 * 更新数据源
	 *
	 * @param data
	 */
	public void update(ArrayList<OUploadActivity.SelectBean> data) {
		// Clears and refills the held list in place. The argument must be a different list
		// instance, because clearing the same instance first would leave it empty.
		this.data.clear();
		this.data.addAll(data);
		notifyDataSetChanged();
	}

	class Holder {
		ImageView icon;
		TextView tvshow;
	}
}
