/*
 * Drives one handwriting group: readData loads every text item of the group directory into a
 * HandWrite, the user draws each item on a HandWriteView, and the Next button saves a JPEG
 * snapshot plus an encoded stroke file per item and queues it for upload. currentIndex is the
 * shared cursor that the button handlers, saveWritingData and upateDataInfoDisplay all move and
 * read. readData must run in onCreate before onViewCreated uses currentIndex and handWrites.
 * Saving the last item leads to an upload prompt; choosing to upload marks the group, requests
 * task completion, queues every item's file and then closes the activity.
 */
package com.calvavik.client.business.task.template.handwriting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.Decryption;
import com.calvavik.client.business.task.RequestFinishTask;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.toast.CustomToast;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.util.BitmapUtil;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HandWriteFragment extends BaseFragment implements View.OnClickListener{
	private static final String TAG = HandWriteFragment.class.getSimpleName();
	private Button mPreBtn, mUndoBtn, mNextBtn, mClearBtn;
	private HandWriteView mHandPaintView;
	private ImageView mImageView;
	private TextView mInfoText;
	private TextView mCanvasNumberText, mWordNumberText;
	private LinearLayout mLinearLayout;
	private Bitmap mBitmap;
	
	/**
	 * Group directory passed in the arguments; the hnd/ and jpg/ subdirectories inside it hold
	 * each item's stroke and image files.
	 */
	private File groupDir;
	private TaskInfo taskInfo;
	/**
	 * Items already written come first, then unwritten ones, whatever their order in the source
	 * text list.
	 */
	private List<HandWrite> handWrites;
	/**
	 * readData sets this to the sum of all items' word counts, replacing the starting value of 1.
	 */
	private int totalWordCount = 1;
	private int wordIndex = 1;
	private int mWritingIndex;
	/**
	 * Guards the upload prompt and showUpload so neither starts twice while one is pending.
	 */
	private boolean isUploading;
	private TaskDataUploadingCallback taskDataUploadingCallback;
	private UserInfo userInfo;
	/**
	 * True after Clear hides a saved image, so saving that redrawn item does not advance
	 * mWritingIndex.
	 */
	private boolean isChangePath = false;

	/**
	 * 当前手写文字序号（相对上传gropid）
	 */
	private int currentIndex;


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The same three keys are read back in onCreate when no arguments are present.
		outState.putSerializable("userInfo", userInfo);
		outState.putSerializable("taskInfo", taskInfo);
		outState.putSerializable("groupDir", groupDir);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Without arguments the fragment must be a recreated one, so savedInstanceState must then
		// be non-null.
		if(null == bundle){
			userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
			taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
			groupDir = (File) savedInstanceState.getSerializable("groupDir");
		}else{
			userInfo = (UserInfo) bundle.getSerializable("userInfo");
			taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
			groupDir = (File) bundle.getSerializable("groupDir");
		}

		// The upload callback is built once here with an authorization header derived from the
		// logged-in user's access token.
		LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
		String aut = UrlConfig.getAuthorization(loginResult.getAccessToken());
		taskDataUploadingCallback = new TaskDataUploadingCallback(taskInfo, aut);
		// 从分组目录读取手写数据
		readData(groupDir);
	}

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rl = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(inflater.inflate(R.layout.hand_write_port, container, false));
		return rl;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText("Hand Writting");
		mPreBtn = (Button) findViewById(R.id.previous_btn);
		mPreBtn.setOnClickListener(this);
		
		mUndoBtn = (Button) findViewById(R.id.undo_btn);
		mUndoBtn.setOnClickListener(this);
		
		mNextBtn = (Button) findViewById(R.id.next_btn);
		mNextBtn.setOnClickListener(this);
		
		mClearBtn = (Button) findViewById(R.id.clear_btn);
		mClearBtn.setOnClickListener(this);
		
		mInfoText = (TextView) findViewById(R.id.info);
		mImageView = (ImageView) findViewById(R.id.info_image);
		
		Context context = getActivity();
		mCanvasNumberText = new TextView(context);
		mCanvasNumberText.setTextSize(14);
		mCanvasNumberText.setTextColor(Color.WHITE);
		
		mWordNumberText = new TextView(context);
		mWordNumberText.setTextSize(12);
		mWordNumberText.setTextColor(Color.WHITE);
		
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(mCanvasNumberText);
		updateWordNumber(wordIndex, totalWordCount);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.setMargins(0, 10, 0, 0);
		addViewInTitleBar(ll, params);

		mImageView = (ImageView) findViewById(R.id.imageView);
		mLinearLayout = (LinearLayout) findViewById(R.id.hand_paint_layout);
		mHandPaintView = new HandWriteView(getActivity());
		mLinearLayout.addView(mHandPaintView);
		// Shows the item chosen by readData; its canvas counter is 1-based, so currentIndex 2 of 5
		// items reads "Canvas : 3 / 5".
		if(handWrites != null && !handWrites.isEmpty()){
			mInfoText.setText(handWrites.get(currentIndex).getStance());
			updateCanvasNumber(currentIndex, handWrites.size());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// An empty list means the group directory gave no text items, so the user is told and the
		// screen closes.
		if(null == handWrites || handWrites.isEmpty()) {
			CustomToast.makeText(getActivity(), R.string.handWrite_loss_of_data, 5000).show();
			finish(false);
		}
	}

	@Override
	protected void onClickBackButton(View backButton) {
		getActivity().finish();
	}


	@Override
	public void onClick(View v) {
		DebugLog.d(TAG, "onClick()");
		// Buttons stay disabled while a click is handled; every early return and the end of the
		// method enable them again.
		enabledAllButton(false);
		switch (v.getId()) {
		case R.id.previous_btn:// 上一步
			if(currentIndex <= 0 || (null == handWrites || handWrites.isEmpty())) {
				showToast(R.string.handwrite_list_begin);
				enabledAllButton(true);
				return;
			}

			// 如果是需要从上一次手写重新开始写的情况，需要判断是否在这一张图片的保存状态
			int size = handWrites.size();
			// A cursor past the end is moved to the second-to-last item, e.g. size 5 and
			// currentIndex 5 gives 3; otherwise it steps back by one.
			if(currentIndex >= size)
				currentIndex = size - 2;
			else
				currentIndex--;
			updateWordNumber(wordIndex, totalWordCount);//更新词数
			updateCanvasNumber(currentIndex, handWrites.size());//更新画布序号
			mInfoText.setText(handWrites.get(currentIndex).getStance());
			File jpgFile = handWrites.get(currentIndex).getPicFile();
			// A saved item shows its stored image instead of the canvas, and drawing again
			// requires Clear.
			if (jpgFile.exists()) {
				if (mBitmap != null && !mBitmap.isRecycled()) {
					mBitmap.recycle();
				}
				mBitmap = BitmapFactory.decodeFile(jpgFile.getAbsolutePath());
				mImageView.setImageBitmap(mBitmap);
				mImageView.setVisibility(View.VISIBLE);
				mHandPaintView.setVisibility(View.GONE);
			} else {
				mImageView.setVisibility(View.GONE);
				mHandPaintView.setVisibility(View.VISIBLE);
			}
			// The canvas is emptied on every move, so strokes never carry over to another item.
			mHandPaintView.clear();
			isChangePath = false;
			break;
		case R.id.undo_btn:// 撤销
			mHandPaintView.undo();
			break;
		case R.id.clear_btn:// 重写
			// When a saved image was showing, the canvas replaces it and isChangePath marks the
			// item as redrawn.
			if(mImageView.isShown()){
				mImageView.setVisibility(View.GONE);
				mHandPaintView.setVisibility(View.VISIBLE);
				isChangePath = true;
			}
			mHandPaintView.clear();
			HandWrite handWrite = handWrites.get(currentIndex);

			// Deleting the encoded, uploaded and image files of the item means that on a later
			// load readData counts it as unwritten.
			File  hndFile = handWrite.getEncodedHndFile();
			if (hndFile.exists())
				hndFile.delete();

			File uploadedHndFile = handWrite.getUploadedHndFile();
			if (uploadedHndFile.exists())
				uploadedHndFile.delete();

			File hndJpgFile = handWrite.getPicFile();
			if (hndJpgFile.exists())
				hndJpgFile.delete();

			break;
		case R.id.next_btn: // 完成下一步
			if(null == handWrites || handWrites.isEmpty() || currentIndex > (handWrites.size() - 1)) {
				showToast(R.string.handwrite_list_end);
				enabledAllButton(true);
				return;
			}

			// Live stroke list from the view; each inner list is one stroke from touch-down to
			// touch-up.
			ArrayList<ArrayList<Point>> points = mHandPaintView.getAllPathPointList();
			// Only an empty visible canvas is rejected; a saved item showing its image can be
			// passed without drawing.
			if(mHandPaintView.isShown() && (points == null || points.isEmpty())) {
				showToast(R.string.handwrite_jump_next_error);
				enabledAllButton(true);
				return;
			}

			HandWrite currentHandWrite = handWrites.get(currentIndex);
			if(currentHandWrite.needSave()){ // 保存文件，保存完下面会执行++操作
				// Strokes are compared with words, so an item of 3 words needs at least 3 strokes;
				// 2 strokes are refused and the canvas is shown again.
				if ( points == null || points.size() < handWrites.get(currentIndex).getWordCount()){
					showToast(R.string.word_error_tips);
					mImageView.setVisibility(View.GONE);
					mHandPaintView.setVisibility(View.VISIBLE);
					enabledAllButton(true);
					return;
				}
				// saveWritingData moves currentIndex, so the saved item's index is kept to tell
				// whether it was the last one. isUploading keeps the prompt from showing twice at
				// once, and choosing to record again clears it.
				int beforeIndex = currentIndex;
				saveWritingData(currentHandWrite);
				// 最后一项已保存，提示上传
				if(beforeIndex == handWrites.size()-1 && !isUploading) {
					isUploading = true;
					alertClearDataDialog();
				}
			} else{// 跳到下一张图片
				// 不需要保存手写文本，知只需要将对应的分组的index向后移动
				if(currentIndex < handWrites.size() - 1) {
					// The last item is left as it is, so Next on an already saved last item does
					// nothing more.
					upateDataInfoDisplay(++currentIndex);
				}
			}
			break;
		default:
			break;
		}
		enabledAllButton(true);
	}

	/**
	 * Shown only after the last item is saved; one button keeps the user on the screen and the
	 * other starts the upload.
	 */
	private void alertClearDataDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_complete_record); //设置标题  
		// Choosing to record again closes the prompt and clears isUploading, so saving the last
		// item again asks once more.
		builder.setPositiveButton(R.string.dialog_again_record, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isUploading = false;
				dialog.dismiss();
				FileUtils.writeLogFileSdcardUser("取消上传文件！", userInfo);
			}
		});
		builder.setNegativeButton(R.string.dialog_upload_record, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The upload starts 1000 ms after the choice, posted on a Handler of the calling
				// thread, and the dialog is dismissed after showUpload returns.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						FileUtils.writeLogFileSdcardUser("确定上传文件！", userInfo);
						showUpload();
						dialog.dismiss();  
					}
				}, 1000);
			}
		});
		AlertDialog alertDialog = builder.create();  
		alertDialog.show();
	}

	private void showUpload() {
		// Marks the group directory in HndTaskHandler before anything is sent.
		HndTaskHandler.mark(groupDir);

		// 完成任务
		LoginResult loginResult= UserManager.getInstance().getLogin().getLoginResult();
		String aut = UrlConfig.getAuthorization(loginResult.getAccessToken());
		// The task-finish request is sent asynchronously, and nothing here waits for its result.
		RequestFinishTask requestFinishTask = new RequestFinishTask(""+taskInfo.getTaskId(),aut);
		RequestServerManager.asyncRequest(0, requestFinishTask, null);


		// Queues every item's encoded stroke file, named under the task's unique key plus the file
		// name, with the writer info as metadata.
		for(HandWrite handWrite : handWrites){
			// 上传文件到服务器
			UploadData uploadData = new UploadData();
			uploadData.setContainerName(""+taskInfo.getTaskId());
			uploadData.setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));
			File f = handWrite.getEncodedHndFile();
			uploadData.setFile(f);;
			uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/" + f.getName());
			uploadData.setMetadata(handWrite.getWriterInfo());
			UploadManager.getInstance().addData(uploadData, taskInfo, taskDataUploadingCallback);
		}
		// 提交数据
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(MyApp.getApp().getResources().getString(R.string.uploading));
		dialog.setCancelable(false);
		dialog.show(Gravity.CENTER, 0, 0, 3000);
		// Closing the progress dialog closes the whole activity, which ends this group.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				getActivity().finish();
			}
		});
	}

	/**
	 * 保存数据
	 * @param handWrite
	 */
	private void saveWritingData(HandWrite handWrite) {
		// Creates the hnd/ and jpg/ directories first so that both writes below have a place to
		// go.
		enabledAllButton(false);
		File hndDir = new File(groupDir, "hnd/");
		if (!hndDir.exists()) 
			hndDir.mkdirs();
		File jpgDir = new File(groupDir, "jpg/");
		if (!jpgDir.exists()) 
			jpgDir.mkdirs();
		// The snapshot must be taken before the canvas is cleared below, or the saved JPEG would
		// be blank.
		Bitmap bitmap = UIUtil.snapshot(mLinearLayout);
		//保存图片
		BitmapUtil.saveBitmapToFile(bitmap, handWrite.getPicFile().getAbsolutePath(), Bitmap.CompressFormat.JPEG);
		//	保存handwrite
		saveHandWriteToFile(handWrite);

		mHandPaintView.clear();
		enabledAllButton(true);

		// 将读到的索引向后移动一个
		if(wordIndex < totalWordCount){
			wordIndex = wordIndex+handWrites.get(currentIndex).getWordCount();
		}
		// On the last item currentIndex stays put, so the display below reloads the item just
		// saved with its new image.
		if(currentIndex < handWrites.size() - 1){
			currentIndex++;
		}
		if(!isChangePath && mWritingIndex < handWrites.size() - 1){
			mWritingIndex++;
		}
		upateDataInfoDisplay(currentIndex);
		// 上传文件到服务器

		UploadData uploadData = new UploadData();
		uploadData.setContainerName(""+taskInfo.getTaskId());
		uploadData.setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));
		File f = handWrite.getEncodedHndFile();
		uploadData.setFile(f);;
		uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/" + f.getName());
		uploadData.setMetadata(handWrite.getWriterInfo());
		UploadManager.getInstance().addData(uploadData, taskInfo, taskDataUploadingCallback);
	}

	/**
	 * 保存手写数据文件
	 * @param handWrite
	 */
	private void saveHandWriteToFile(HandWrite handWrite){
		// Each stroke becomes one JSON object whose "path" is the concatenated point strings of
		// that stroke.
		ArrayList<ArrayList<Point>> pathPoints = mHandPaintView.getAllPathPointList();
		try {
			JSONArray jsonArray = new JSONArray();
			for (int i=0; i< pathPoints.size(); i++) {
				JSONObject jsonObject = new JSONObject();
				String s = "";
				for (int j=0; j<pathPoints.get(i).size(); j++) {
					s += pathPoints.get(i).get(j).getPathPointStr();
				}
				jsonObject.put("path", s);
				jsonArray.put(jsonObject);
			}
			String jsonString = jsonArray.toString();
			DebugLog.d(TAG,"points = " + jsonString);
			handWrite.setPoints(jsonString);
			String jsonStr = handWrite.toJson().toString();
			// The HandWrite JSON, with the points in it, goes through Decryption.encode before it
			// is written to the .hnd.enc file.
			byte[] encode = Decryption.encode(jsonStr.getBytes());
			IOUtil.writeFile(handWrite.getEncodedHndFile(), encode, false);

		} catch (Exception e) {
			DebugLog.e(TAG, "", e);
		}
	}

	private void enabledAllButton(boolean enable){
		mUndoBtn.setEnabled(enable);
		mClearBtn.setEnabled(enable);
		mPreBtn.setEnabled(enable);
		mNextBtn.setEnabled(enable);
	}

	/**
	 * 更新显示的数据<br/>
	 * 包括文字描述，上一步、下一步的按钮状态
	 * @param index
	 */
	private void upateDataInfoDisplay(int index){

		// An index past the end starts the upload directly, once, without the prompt.
		if(index >= handWrites.size()){
			if (!isUploading) {
				isUploading = true;
				showUpload();
			}
			return;
		}

		// Callers pass currentIndex; the image is picked by index while the text and counter below
		// read currentIndex.
		File jpgFile = handWrites.get(index).getPicFile();
		if(jpgFile.exists()){
			if(mBitmap!=null&&!mBitmap.isRecycled()){
				// 释放
				mBitmap.recycle();
			}
			mBitmap = BitmapFactory.decodeFile(jpgFile.getAbsolutePath());
			mImageView.setImageBitmap(mBitmap);
			mImageView.setVisibility(View.VISIBLE);
			mHandPaintView.setVisibility(View.GONE);
		}else{
			mImageView.setVisibility(View.GONE);
			mHandPaintView.setVisibility(View.VISIBLE);
		}
		// 描述
		mHandPaintView.clear();
		mInfoText.setText(handWrites.get(currentIndex).getStance());

		updateWordNumber(wordIndex, totalWordCount);
		// 分组序号
		updateCanvasNumber(currentIndex, handWrites.size());
		isChangePath = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mBitmap!=null&&!mBitmap.isRecycled()){
			// 释放
			mBitmap.recycle();
		}
	}

	private void updateWordNumber(int currentIndex, int total){
	}

	private void updateCanvasNumber(int currentIndex, int total){
		// Converts the 0-based cursor to a 1-based display, e.g. 0 of 4 shows "Canvas : 1 / 4".
		mCanvasNumberText.setText(MessageFormat.format("Canvas : {0} / {1}", currentIndex + 1, total));
	}

	/**
	 * 从指定的目录读取分组数据
	 * @param groupDir
	 */
	private void readData(File groupDir){
		// Each key-value pair is one item: the key is its group id and the value is the text to
		// write.
		ArrayList<KV> yuliao = HndTaskHandler.getYuliao(groupDir);
		ArrayList<KV> writerInfo = HndTaskHandler.getWriterInfo(groupDir);
		ArrayList<HandWrite> handWriteList = new ArrayList<HandWrite>();
		ArrayList<HandWrite> noHandWriteList = new ArrayList<HandWrite>();
		totalWordCount = 0;
		for(KV kv : yuliao) {
			String groupId = kv.getKey();
			File hndDir = new File(groupDir, "hnd/");
			File jpgDir = new File(groupDir, "jpg/");
			String itemName = TaskManagerToZkt.getInstance().getTaskItemName(userInfo, taskInfo, groupDir.getName(), groupId);
			File logFile = new File(hndDir, itemName+".log");
			File hndFile = new File(hndDir, itemName + ".hnd.enc");
			//增加判断是否上传
			File hndUploadedFile = new File(hndDir, itemName + ".hnd.enc.uploaded");
			File hndJpgFile = new File(jpgDir, itemName + ".jpg");
			HandWrite handWrite;
			// An item counts as written only if its image exists and either the encoded or the
			// uploaded stroke file exists.
			if(!hndFile.exists() && !hndUploadedFile.exists() || !hndJpgFile.exists()){
				handWrite = new HandWrite();
				noHandWriteList.add(handWrite);
			}else{
				//解码hnf取得text
				File jsonFile = hndFile;
				// After upload only the ".uploaded" file is left, so the stroke data is read back
				// from it.
				if(!hndFile.exists()) jsonFile = hndUploadedFile;
				byte[] encode = Decryption.encode(IOUtil.readByteFile(jsonFile));
				handWrite = HandWrite.parse(new String(encode));
				handWriteList.add(handWrite);
			}
			handWrite.setUploadedHndFile(hndUploadedFile);
			handWrite.setEncodedHndFile(hndFile);
			handWrite.setPicFile(hndJpgFile);
			handWrite.setLogFile(logFile);
			handWrite.setTaskInfo(taskInfo);
			handWrite.setWriterInfo(writerInfo);
			handWrite.setGroupId(kv.getKey());
			String text = kv.getValue();
			handWrite.setStance(text);
			//----------------计算文字个数------------------
			String[] splitWords = text.trim().split(" ");
			int wordCount = 1;
			if(splitWords.length > 0)
				wordCount = splitWords.length;
			handWrite.setWordCount(wordCount);
			//----------------------------------------------
			totalWordCount+=wordCount;
		}

		// With every item written the cursor goes to the last one; otherwise it goes to the first
		// unwritten one, e.g. 2 of 5 written gives 2.
		if(noHandWriteList.size() == 0 && handWriteList.size() > 0){
			currentIndex = handWriteList.size() - 1;
		}else{
			currentIndex = handWriteList.size();
		}
		// Unwritten items are appended after written ones, which is what makes the cursor position
		// above point at them.
		handWriteList.addAll(noHandWriteList);
		handWrites = handWriteList;
	}
}
