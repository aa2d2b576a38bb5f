/*
 * Shows the device's media folders in a grid and opens the tapped folder's items in a new
 * ImageGridFragment. onCreate takes the user, task and Group from the fragment arguments, or from
 * the saved state when there are no arguments. onCreateView then loads the folder list and builds
 * the grid. A tap goes through a short-lived thread that posts the position to mHandler, so the
 * new fragment is built and added on the thread that owns the handler, not on the worker.
 */
package com.calvavik.client.business.task.template.imaq;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import java.io.Serializable;
import java.util.List;

public class AlbumPicFragment extends BaseFragment {

	/**
	 * Bundle key under which the tapped folder's item list is passed to ImageGridFragment.
	 */
	public static final String EXTRA_IMAGE_LIST = "imagelist";

	List<ImageBucket> dataList;
	GridView gridView;
	ImageBucketAdapter adapter;// 自定义的适配器
	/**
	 * Folder icon decoded in initData; it is static, so each new fragment replaces the bitmap for
	 * every reader of the class field.
	 */
	public static Bitmap bimap ;
	private UserInfo userInfo;
	private TaskInfo taskInfo;
	private Group group;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments win over saved state, and the same three keys are read either way, so both
        // bundles must hold "userInfo", "taskInfo" and "group".
        Bundle bundle = this.getArguments();
		if(bundle==null){
			userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
			taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
			group = (Group) savedInstanceState.getParcelable("group");
		} else {
	    	userInfo = (UserInfo) bundle.getSerializable("userInfo");
			taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
			group = (Group) bundle.getParcelable("group");
		}
    }
    
    @Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	
    	RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
    	
		// The layout must be added before initView, because the grid is looked up inside this
		// content.
		addContentView(inflater.inflate(R.layout.select_activity_image_bucket, container, false));
		
		setTitleText("文件选择");
		// initData must run before initView, since the adapter is built from dataList.
		initData();
		initView();
		
		return rootView;
	}
	
	public void initData() {
		// Task type 1 loads image folders through AlbumHelper; any other value loads video folders
		// through AlbumVideoHelper, and both fill dataList the same way.
		if(group.getTaskType() == 1){
			AlbumHelper helper = AlbumHelper.getHelper();
			helper.init(MyApp.getApp());
			
			dataList = helper.getImagesBucketList(false);
			bimap = BitmapFactory.decodeResource(getResources(), R.drawable.filetype_dir);
		}else{
			AlbumVideoHelper helper = AlbumVideoHelper.getHelper();  
			helper.init(MyApp.getApp());  
			
			dataList = helper.getImagesBucketList(false);
			bimap = BitmapFactory.decodeResource(getResources(), R.drawable.filetype_dir);
		}
	}

	private void initView() {

		gridView = (GridView) findViewById(R.id.gridview);
		adapter = new ImageBucketAdapter(getActivity(), dataList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startSelect(position);			
			}
		});
		
	}

	/**
	 * Sends message what 1 with the position in arg1; for example, a tap on the third folder sends
	 * arg1 2.
	 */
	public void startSelect(final int position){//通过mHandler把点击位置交给主线程
		  new Thread(new Runnable(){
		   public void run(){
		    Message me = new Message();
		    me.arg1 = position;
		    me.what = 1;
		    mHandler.sendMessage(me);
		   }
		  }).start();
	}
	
	/**
	 * A Handler made with no arguments binds to the looper of the thread that creates the
	 * fragment, so handleMessage runs there.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case 1://打开所选相册的图片列表
				int position = msg.arg1;
				Bundle bundle = new Bundle();
				// The cast throws unless the bucket's list object is Serializable at runtime.
				bundle.putSerializable(EXTRA_IMAGE_LIST, (Serializable) dataList.get(position).imageList);
				bundle.putSerializable("userInfo", userInfo);
				bundle.putSerializable("taskInfo", taskInfo);
				// The same user, task and Group are passed on, so the grid screen gets what this
				// screen received.
				bundle.putParcelable("group", group);
				
				ImageGridFragment imageGridFragment = new ImageGridFragment();
				imageGridFragment.setArguments(bundle);
				
				addFragment(imageGridFragment);
				break;
			}
		}
	};
}
