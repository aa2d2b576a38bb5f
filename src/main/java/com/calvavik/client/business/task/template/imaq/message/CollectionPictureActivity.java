/*
 * Collects one goods record (a type, a price and one picked photo) for a task and queues it for
 * upload. onCreate reads the task and user from the "params" bundle, saves the task to two task
 * directories, and then initView wires the type spinner, the picker, the save button and the back
 * button. A picked image path is held in tempPath. saveMessage writes a JSON .txt, copies the
 * picked image to a .jpg with the same base path, and hands both to uploadFile, which queues the
 * .jpg with metadata read from the .txt. When the upload dialog is dismissed, the form is reset.
 */
package com.calvavik.client.business.task.template.imaq.message;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UiConfig;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskType;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.imaq.example.ImageUtils;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.lbs.LBS;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.IOUtil;
import com.wq.photo.widget.PickConfig;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class CollectionPictureActivity extends Activity {

	EditText typeEditText;// 商品类型
	EditText priceEditText;// 商品价格
	LinearLayout other_type;
	Spinner spinner;// 商品类型拉框
	ImageView addImageView;// 添加图片
	private UserInfo userInfo;// 用户对象
	private TaskInfo taskInfo;// 任务对象
	String[] goods;// 商品类型
	/**
	 * Path of the image to be saved. initView first sets it to temp.jpg in the task's image temp
	 * directory, a pick replaces it, and a successful copy in saveMessage sets it to null so the
	 * same pick is not copied twice.
	 */
	String tempPath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_message_activity);
		// The launching intent must carry a "params" bundle holding the task and the user.
		taskInfo=(TaskInfo) getIntent().getBundleExtra("params").getSerializable("taskInfo");
		userInfo=(UserInfo) getIntent().getBundleExtra("params").getSerializable("userInfo");
		
		// The task is written to both task directories only when both objects are present;
		// initView runs in either case.
		if(taskInfo!=null&&userInfo!=null){
			String filePath1 = TaskManagerToZkt.getTaskDir(userInfo, taskInfo) + "/.taskInfo";
			String filePath2 = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo) + "/.taskInfo";
			
			MyApp.getApp().getSetting().saveObject(filePath1, taskInfo);
			MyApp.getApp().getSetting().saveObject(filePath2, taskInfo);
		}
		initView();
	}

	void initView(){

		String path = TaskManagerToZkt.getTaskImageTempDir(userInfo, taskInfo);
		tempPath = path + "/temp.jpg";
		File temp = new File(tempPath);
		// Removes a leftover temp.jpg, so that saving without a pick finds no source, the copy
		// fails and the "pick a photo" toast is shown.
		if(temp.exists()){
			temp.delete();
		}
		other_type=(LinearLayout) findViewById(R.id.goods_other_type);
		priceEditText = (EditText) findViewById(R.id.picture_message_goods_price_edi);
		typeEditText = (EditText) findViewById(R.id.picture_message_goods_typr_edi);
		goods = CollectionPictureActivity.this.getResources().getStringArray(R.array.goods_type_array);
		spinner = (Spinner) findViewById(R.id.picture_message_goods_typr_spinner);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// position indexes goods directly, so the spinner entries are expected to follow
				// the order of goods_type_array.
				String goodsType = goods[position];
				// Empty and "请选择" entries leave the fields untouched. An entry containing "其他"
				// clears the type box and shows the free-text row. Any other entry is copied into
				// typeEditText and hides the row.
				if (goodsType != null && !"".equals(goodsType) && !"请选择".equals(goodsType)) {
					if(goodsType.contains("其他")){
						typeEditText.setText("");
						other_type.setVisibility(View.VISIBLE);
					}else{
						other_type.setVisibility(View.GONE);
						typeEditText.setText(goodsType);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		addImageView = (ImageView) findViewById(R.id.picture_message_add_btn);
		addImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				taskPicture();
			}
		});

		findViewById(R.id.picture_message_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With no network nothing is written, not even the .txt.
				if (Environments.getInstance().isNetworkAvailable()) {
					saveMessage();
				} else {
					Toast.makeText(getApplicationContext(), R.string.net_disconnected, Toast.LENGTH_SHORT).show();
				}

			}
		});

		findViewById(R.id.html5_task_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setPriceEditText();

	}

	/**
	 * 获取照片文件路径
	 * 
	 * @return
	 */
	public String getFilePath() {

		// The path has no extension. saveMessage adds ".txt" and ".jpg" to it, so the two files
		// share a base name, which GoodsTaskHandler relies on to pair them.
		String dir = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);// 获取文件路径
		String fileName = TaskManagerToZkt.getFileName(userInfo, taskInfo);
		return dir + "/" + fileName;
	}

	/**
	 * 保存成json，模板8
	 */
	void saveMessage() {

		String photoFile;// 图片文件
		String messageFile;// 图片信息文件

		photoFile = getFilePath();
		messageFile = photoFile + ".txt";
		String type = typeEditText.getText().toString();
		String price = priceEditText.getText().toString();

		// An empty type or price returns before any file is written.
		if (type == null || "".equals(type)) {
			Toast.makeText(this, "商品名称不可为空", Toast.LENGTH_SHORT).show();// 商品未录入提示
			return;
		}

		if (price == null || "".equals(price)) {
			Toast.makeText(this, "商品价格不可为空", Toast.LENGTH_SHORT).show();// 商品价格录入提示
			return;
		}

		JSONObject json = new JSONObject();
		json.put("price", price);
		json.put("type", type);
		json.put("template", TaskType.MESSAGE_PICTURE);
		String gps = "";
		// gps stays empty if the location lookup throws; otherwise it is "longitude,latitude".
		try {

			gps = LBS.getInstance().getAddress().getLongtitude() + "," + LBS.getInstance().getAddress().getLatitude();
		} catch (Exception e) {
		}

		json.put("gps", gps);
		// The .txt is written before the photo is checked.
		FileUtils.writeInfoFileSdcard(messageFile, json.toString()); // 将图片信息存储到.txt文件

		new ImageUtils();
		photoFile = photoFile + ".jpg";
		FileUtils.createDirIfNotExists(UiConfig.ASSETS_LOG_BASE_PATH);

		// The picked file is copied, so the original stays in place; the selection is consumed by this save.
		if (tempPath != null) {
			File temp = new File(tempPath);
			// copyFile returns true only after the whole stream has been copied.
			if (copyFile(temp, new File(photoFile))) {
				tempPath = null;
			}
		}

		// If the copy failed or nothing was picked, the .txt written above stays and nothing is
		// queued.
		File photo = new File(photoFile);
		if (!photo.exists()) {
			Toast.makeText(this, "请先选择照片！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Reached only when the .jpg exists at photoFile.
		uploadFile(photoFile, messageFile);

	}

	/**
	 * 上传图片和文件信息
	 * 
	 * @param PicFilePat
	 * @param MessageFilePat
	 */
	void uploadFile(String PicFilePat, String MessageFilePat) {

		// Shown before queuing; its dismiss listener clears the form.
		showUploadDialog();// 显示图片上传弹框
		File PicFile = new File(PicFilePat);
		File MessageFile = new File(MessageFilePat);

		// The authorization comes from the current login's access token, so a login result must be
		// present.
		LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
		String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());
		TaskDataUploadingCallback taskDataUploadingCallback = new TaskDataUploadingCallback(taskInfo, authorization);
		// 上传图片
		if (PicFile.exists()) {
			UploadData uploadData = new UploadData();
			uploadData.setContainerName(taskInfo.getTaskId() + "");
			uploadData.setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));
			uploadData.setFile(PicFile);
			uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/" + PicFile.getName());
			// Metadata is parsed from the paired .txt and is null if that file is missing.
			ArrayList<KV> metaData = getWriterInfo(new File(MessageFilePat));// 图片相关信息的集合
			uploadData.setMetadata(metaData);
			// 图片添加上传队列
			UploadManager.getInstance().addData(uploadData, taskInfo, taskDataUploadingCallback);
		}

	}

	/**
	 * On any IOException, including a missing source, dst is deleted and false is returned, so the
	 * caller's exists() check then fails.
	 */
	private static boolean copyFile(File src, File dst) {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			IOUtil.copy(in, out);
			return true;
		} catch (IOException e) {
			dst.delete();
			return false;
		}
	}

	/**
	 * 获取上传文件相关信息
	 * 
	 * @param file
	 * @return
	 */
	static ArrayList<KV> getWriterInfo(File file) {
		// Returns null rather than an empty list when the file does not exist.
		ArrayList<KV> kvs = null;
		if (file.exists()) {
			kvs = KV.toList(IOUtil.readTextFile(file));
		}
		return kvs;
	}

	/**
	 * 上传图片和信息dialog，供用户等待上传完毕
	 */
	void showUploadDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(MyApp.getApp().getResources().getString(R.string.uploading));
		dialog.setCancelable(false);
		dialog.show(Gravity.CENTER, 0, 0, 3000L);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Resets the form after the upload dialog closes: both fields are cleared, the
				// spinner returns to its first entry and the placeholder image is restored;
				// tempPath is not touched here.
				typeEditText.setText("");
				priceEditText.setText("");
				spinner.setSelection(0);
				addImageView.setImageResource(R.drawable.addimge_add);

			}
		});
	}

	/**
	 * 限制价格框输入
	 */
	public void setPriceEditText() {

		// Digits with an optional decimal point.
		priceEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		// The filter returns the replacement for the inserted text, and null keeps the input as
		// typed.
		priceEditText.setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// A "." typed into an empty box becomes "0.".
				if (source.equals(".") && dest.toString().length() == 0) {
					return "0.";
				}

				// Once the text holds a "." followed by two characters, e.g. "12.34" gives ".34"
				// of length 3, every further insertion is rejected, even one before the point.
				if (dest.toString().contains(".")) {
					int index = dest.toString().indexOf(".");
					String substring = dest.toString().substring(index);
					if (substring.length() == 3) {
						return "";
					}
				}

				return null;
			}

		} });

	}

	/**
	 * 任务图片选取
	 */
	void taskPicture() {
		UCrop.Options uropOptions = new UCrop.Options();
		uropOptions.setCompressionFormat(Bitmap.CompressFormat.JPEG);
		uropOptions.setCompressionQuality(100);

		// Picker allows at most one image and offers the camera; cropping is turned off.
		new PickConfig.Builder(this).isneedcrop(false).actionBarcolor(Color.parseColor("#E91E63"))
				.statusBarcolor(Color.parseColor("#D81B60")).isneedcamera(true).isSqureCrop(false)
				.setUropOptions(uropOptions).maxPickSize(1).spanCount(3).pickMode(1).build();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 10607:
				ArrayList<String> ss = data.getStringArrayListExtra("data");
				Log.e("-----------ssss", "--------------ssss" + ss);
				// Only the first returned path is used. A non-empty path is previewed in
				// addImageView, but an empty one is still stored in tempPath.
				if (ss.size() > 0) {
					tempPath = ss.get(0);
					if (tempPath != null && !"".equals(tempPath)) {
						Glide.with(this).load(new File(tempPath)).into(addImageView);
					}
				}
				break;
			default:
				break;

			}
		}
	}
	
	
}
