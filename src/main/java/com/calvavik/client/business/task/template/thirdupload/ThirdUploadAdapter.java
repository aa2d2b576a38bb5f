/*
 * Backs the file list with one row per ThirdUploadData and a check state per row position. The
 * activity refills it through updata, reads the live check array through getRbs to choose what to
 * upload, and removes queued items with delelteData. Both the refill and the removal report
 * emptiness to the OnNoItemListener.
 */
package com.calvavik.client.business.task.template.thirdupload;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calvavik.client.R;

import java.util.ArrayList;

public class ThirdUploadAdapter extends BaseAdapter{

	private ArrayList<ThirdUploadData> data;
	private LayoutInflater inflater;
	/**
	 * Maps row position to checked. Positions shift whenever the data changes, so each change
	 * rebuilds this through resetRbs.
	 */
	private SparseBooleanArray rbs;
	private OnNoItemListener listener;
	
	public ThirdUploadAdapter(ArrayList<ThirdUploadData> data,Context context){
		this.data=data;
		inflater=LayoutInflater.from(context);
		rbs=new SparseBooleanArray();
		resetRbs(true);
	}

	@Override
	public int getCount() {
		return data==null?0:data.size();
	}

	@Override
	public ThirdUploadData getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertView==null){
			convertView=inflater.inflate(R.layout.thirdupload_lv_item, null);
			holder=new ViewHolder();
			holder.rb=(CheckBox)convertView.findViewById(R.id.thirdupload_item_rb);
			holder.tvLength=(TextView)convertView.findViewById(R.id.thirdupload_item_length);
			holder.tvName=(TextView)convertView.findViewById(R.id.thirdupload_item_name);
			holder.tvTime=(TextView)convertView.findViewById(R.id.thirdupload_item_time);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
			// Detaches the old listener before setChecked; otherwise checking the recycled box
			// would write into the previous row's position.
			holder.rb.setOnCheckedChangeListener(null);
		}
		ThirdUploadData udata=data.get(position);
		holder.tvLength.setText(udata.getFileLength());
		holder.tvTime.setText(udata.isToday()?"今天":udata.getTime());
		holder.tvName.setText(udata.getFileName());
		holder.rb.setChecked(rbs.get(position));
		holder.rb.setOnCheckedChangeListener(new MyOnSelectListener(position));
		return convertView;
	}
	
	private void resetRbs(boolean v){
		rbs.clear();
		if(data!=null){
			for (int i = 0; i < data.size(); i++) {
				rbs.append(i, v);
			}
		}
	}
	
	
	/**
	 * Copies the entries into the adapter's own list and re-checks every row. The listener must be
	 * set first, because it is called here without a null check.
	 */
	public void updata(ArrayList<ThirdUploadData> data){
		if(this.data==null){
			this.data=new ArrayList<ThirdUploadData>();
		}else{
			this.data.clear();
		}
		if(data!=null) this.data.addAll(data);
		if(data==null||data.size()==0){
			listener.onNoItem(true);
		}else{
			listener.onNoItem(false);
		}
		resetRbs(true);
		notifyDataSetChanged();
	}
	
	public SparseBooleanArray getRbs(){
		return rbs;
	}
	
	/**
	 * Removes entries using equals on ThirdUploadData and then unchecks all remaining rows.
	 */
	public void delelteData(ArrayList<ThirdUploadData> earr){
		if(earr!=null&&earr.size()!=0){
			data.removeAll(earr);
			if(listener!=null){
				if(data.size()==0)
					listener.onNoItem(true);
			}
			resetRbs(false);
			notifyDataSetChanged();
		}
	}
	
	private class MyOnSelectListener implements CompoundButton.OnCheckedChangeListener{
		private int position;
		
		public MyOnSelectListener(int p){
			position=p;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.i("TAG", "postion-->b"+position+" "+isChecked);
			rbs.put(position, isChecked);
		}
		
	}
	
	
	class ViewHolder{
		CheckBox rb;
		TextView tvName;
		TextView tvTime;
		TextView tvLength;
	}
	
	/**
	 * Reports emptiness at once, so a listener that is set before any data arrives shows the empty
	 * view right away.
	 */
	public void setOnNoItemListener(OnNoItemListener l){
		listener=l;
		if(data==null||data.size()==0){
			listener.onNoItem(true);
		}
		
	}
	
	public interface OnNoItemListener{
		void onNoItem(boolean isnull);
	}

}
