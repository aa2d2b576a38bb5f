/*
 * Adapts a list of ImageBucket records to grid rows, inflating a row from select_item_image_bucket
 * only when the grid offers no recycled one and then filling its picture, name and count.
 */
package com.calvavik.client.business.task.template.imaq;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvavik.client.R;

import java.util.List;

/**
 * The album folders of AlbumPicFragment's grid: the folder picture, the folder's name and how many
 * pictures it holds.
 */
public class ImageBucketAdapter extends BaseAdapter {

	private final Activity act;
	/**
	 * Kept by reference as given, so the grid shows whatever the caller's list holds after
	 * notifyDataSetChanged.
	 */
	private final List<ImageBucket> dataList;

	public ImageBucketAdapter(Activity act, List<ImageBucket> list) {
		this.act = act;
		dataList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid asks for no rows.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the list order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(act, R.layout.select_item_image_bucket, null);
		}
		// Every row gets the same picture, the static AlbumPicFragment.bimap; only the name and
		// the count come from the bucket.
		ImageBucket bucket = dataList.get(position);
		((ImageView) convertView.findViewById(R.id.bucket_image)).setImageBitmap(AlbumPicFragment.bimap);
		((TextView) convertView.findViewById(R.id.bucket_name)).setText(bucket.bucketName);
		((TextView) convertView.findViewById(R.id.bucket_count)).setText(String.valueOf(bucket.count));
		return convertView;
	}
}
