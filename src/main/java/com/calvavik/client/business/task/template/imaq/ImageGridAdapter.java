/*
 * Fills a grid with one media folder's items and tracks which ones the user picks. getView binds
 * each cell: it loads the picture, shows the pick highlight, and dims and disables cells below the
 * Group's minimum resolution. A tap toggles the pick within the Group's picture limit, counted
 * together with Bimp.current. It reports the new count through TextCallback and keeps picked paths
 * in map. When the limit blocks a new pick, it sends message 0 to the handler given to the
 * constructor.
 */
package com.calvavik.client.business.task.template.imaq;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.MD5Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter {

	private TextCallback textcallback = null;
	final String TAG=getClass().getSimpleName();
	/**
	 * Picked paths, each keyed by itself; a path is added on pick and removed on unpick.
	 */
	protected Map<String, String> map = new HashMap<String, String>();
	private Activity act;
	private List<ImageItem> dataList;
	private BitmapCache cache;
	private Handler mHandler;
	/**
	 * Picks made in this adapter; added to the size of Bimp.current when the limit is checked.
	 */
	private int selectTotal = 0;
	private Group group;
	private int count = 0;
	/**
	 * Until the first tap on any cell, getView clears every item's isSelected flag, so picks
	 * carried in from elsewhere are not shown highlighted.
	 */
	private boolean isFirst = true;
	private TaskInfo taskInfo;
	private UserInfo userInfo;
	
	public interface TextCallback {
		public void onListen(int count);
	}

	public ImageGridAdapter(Activity act, List<ImageItem> list, Handler mHandler, Group mGroup, TaskInfo mTaskInfo, UserInfo mUserInfo) {
		taskInfo = mTaskInfo;
		userInfo = mUserInfo;
		this.act = act;
		group = mGroup;
		dataList = list;
		cache = new BitmapCache();
		this.mHandler = mHandler;
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	/**
	 * Takes effect only while dataList is null, since getCount otherwise replaces it with the list
	 * size.
	 */
	public void setItemCount(int itemCount){
		count = itemCount;
	}
	
	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap,
				Object... params) {
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				// Cells are recycled, so the bitmap is set only if the view's tag still equals the
				// path it was loaded for; a late load for a reused cell is dropped.
				if (url != null && url.equals((String) imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				} else {
					Log.e(TAG, "callback, bmp not match");
				}
			} else {
				Log.e(TAG, "callback, bmp null");
			}
		}
	};

	@Override
	public int getCount() {
		if(dataList != null){
			count = dataList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int position1 = position;
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(act, R.layout.select_item_image_grid,
					null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.selected = (ImageView) convertView
					.findViewById(R.id.isselected);
			holder.text = (TextView) convertView
					.findViewById(R.id.item_image_grid_text);
			convertView.setTag(holder);
		} else {

			holder = (Holder) convertView.getTag();
		}

		final ImageItem item = dataList.get(position);

		// The path is stored as the tag before loading, so the callback can match the result to
		// the cell.
		holder.iv.setTag(item.imagePath);
		// Task type 1 loads through the cache from the thumbnail or full path; other types show
		// the bitmap already held in the item.
		if (group.getTaskType() == 1) {
			cache.displayBmp(holder.iv, item.thumbnailPath, item.imagePath,callback);
		} else {
			holder.iv.setImageBitmap(item.image);
		}

		if (!isFirst && item.isSelected) {
			holder.text
					.setBackgroundResource(R.drawable.bgd_relatly_line);
		} else {
			item.isSelected = false;
			holder.text.setBackgroundColor(0x00000000);
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;// 设置为true就不真正解析图片，节省内存
		// With inJustDecodeBounds set, only outWidth and outHeight are filled, and no pixel memory
		// is allocated.
		BitmapFactory.decodeFile(item.imagePath, options);

		int width;
		int length;
		try {
			width = options.outWidth;
			length = options.outHeight;
			// For example, a 640x480 image gives 307200; with a minimum resolution of 1000000 the
			// cell is dimmed to alpha 200 and disabled.
			if (width * length < group.getMinResolution()) {
				holder.iv.setAlpha(200);
				holder.iv.setEnabled(false);
			} else {
				holder.iv.setAlpha(250);
				holder.iv.setEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		final Holder finalHolder = holder;
		holder.iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isFirst = false;
				String path = dataList.get(position1).imagePath;
		    	String dirPath = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);// 获取文件夹的目录
		        
	    		File file = new File(path);
	    	    MD5Util.getFileMD5String(file);
	    	    String md5FileStrGroup = dirPath+"/select.txt";
	    	    String md5FileStrTask = dirPath+"/select_uploaded.txt";
			    String contentGroup = FileUtils.readFile(md5FileStrGroup);
			    String contentTask = FileUtils.readFile(md5FileStrTask);
			    String allPathString = contentGroup + contentTask;
				String[] allPathList = allPathString.split(",");
			
		        // At or under the limit, a tap flips the pick; for example, with maxPicNum 9, 3 in
		        // Bimp.current and 5 picked here, 8 <= 9, so the tap picks a sixth item.
		        if (Bimp.current.size() + selectTotal <= group.getMaxPicNum()) {	        	
				    item.isSelected = (item.isSelected ? false : true);
					if (item.isSelected) {
						finalHolder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
						selectTotal++;
						if (textcallback != null)
							textcallback.onListen(selectTotal);
						 map.put(path, path);
					}else if (!item.isSelected) {
						finalHolder.selected.setImageResource(-1);
						finalHolder.text.setBackgroundColor(0x00000000);
						// The count is kept from going below zero.
						if(selectTotal >0)
							selectTotal--;
						if (textcallback != null)
							textcallback.onListen(selectTotal);
						 map.remove(path);					
					}
				} else if ((Bimp.current.size() + selectTotal) >= group.getMaxPicNum()) {
					if (item.isSelected) {
						item.isSelected = (item.isSelected ? false : true);
						finalHolder.selected.setImageResource(-1);
						finalHolder.text.setBackgroundColor(0x00000000);
						if(selectTotal >0)
							selectTotal--;
						if (textcallback != null)
							textcallback.onListen(selectTotal);
						 map.remove(path);
					} else {
						// Message what 0 tells the handler passed to the constructor that the
						// limit blocked a new pick.
						Message message = Message.obtain(mHandler, 0);
						message.sendToTarget();
					}
				}
			}
		});

		return convertView;
	}

	/**
	 * View lookups stored on each inflated cell through setTag, so recycled cells skip
	 * findViewById.
	 */
	class Holder {
		private ImageView iv;
		private ImageView selected;
		private TextView text;
	}

}
