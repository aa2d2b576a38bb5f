/*
 * Collects photos from the camera or the gallery into one directory, shows them in a three-column
 * grid, enforces a minimum and maximum count, and hands the list to template actions. The
 * `pictures` list keeps a placeholder `Picture(null, null)` as its last element, so its size is
 * the photo count plus one. `onItemClick` opens either the chooser dialog or a preview fragment.
 * `onActivityResult` stores a new file and inserts it before the placeholder. `onFragmentResult`
 * rebuilds the list after a removal. Each of the last two then calls `handleResult`, which sets
 * how many grid cells the adapter shows.
 */
package com.calvavik.client.business.task.template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.template.action.ActionInfo;
import com.calvavik.client.business.task.template.action.IAction;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.adapter.Item;
import com.calvavik.client.framework.ui.adapter.ItemAdapter;
import com.calvavik.client.framework.ui.dialog.ImageChooseDialog;
import com.calvavik.client.framework.util.IOUtil;
import com.calvavik.client.framework.util.LauncherManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 图像采集模板<br/>
 * 
 */
public class PictureTemplate extends DisplayTemplate implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Keys shared by the argument bundle, the saved state and the bundles exchanged with the
	 * preview fragment.
	 */
	public static final String KEY_PIC_DIR_PATH = "picDirPath";
	public static final String KEY_META_DATA = "metaData";
	static final String KEY_INIT_INDEX = "initIndex";
	static final String KEY_PICTURES = "pictures";
	/**
	 * Keeps the pending camera file path across recreation, so a camera result arriving after a
	 * restart can still be renamed.
	 */
	private static final String KEY_CAMERA_FILE = "cameraFile";

	/**
	 * View ids used as `RelativeLayout.BELOW` anchors; the grid id is one above the count label
	 * id.
	 */
	private static final int ID_ADD_GROUP_IMAGE_INFO = 1594556820;
	private static final int ID_IMAGE_LIST = ID_ADD_GROUP_IMAGE_INFO + 1;

	/**
	 * Resolved once when the class loads, from the application's resources.
	 */
	public static final String STR_ADD_GROUP_INFO = MyApp.getApp().getResources().getString(R.string.image_str_add_group_info);
	public static final String STR_UPLOAD_CURRENT_GROUP = MyApp.getApp().getResources().getString(R.string.image_str_upload_current_group);
	public static final String STR_UPLOAD_ALL = MyApp.getApp().getResources().getString(R.string.image_str_upload_all);

	private final static String TAG = PictureTemplate.class.getSimpleName();
	/**
	 * Pads to at least four digits: 7 becomes "0007", while 12345 stays "12345".
	 */
	private final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0000");
	private String title = "";
	/**
	 * Read from the template JSON in onCreate; any parse failure sets both to 1.
	 */
	private int minPicNum;
	private int maxPicNum;
	/**
	 * False only while the placeholder cell is hidden because the maximum is reached; read by the
	 * global layout listener in handleResult.
	 */
	private boolean canAddMore = true;

	private GridView gridView;
	private ArrayList<Picture> pictures;
	private RelativeLayout relativeLayout;
	private ArrayList<KV> metaData;
	

	private ImageChooseDialog popup;
	private File picDir;
	/**
	 * Camera output file before it is renamed into picDir.
	 */
	private File file;
	private static final int REQUESTCODE_CAMERA = 200;
	private static final int REQUESTCODE_PICK_PIC = 201;
	private int spacing;
	private TextView textView;
	private TextView textView2;
	/**
	 * Remembers which grid already has the layout listener, so handleResult registers it at most
	 * once per grid instance.
	 */
	private GridView layoutListenerGrid;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PIC_DIR_PATH, picDir.getAbsolutePath());
		outState.putParcelableArrayList(KEY_META_DATA, metaData);
		outState.putParcelableArrayList(KEY_PICTURES, pictures);
		if (file != null) {
			outState.putString(KEY_CAMERA_FILE, file.getAbsolutePath());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Saved state takes precedence over the argument bundle. Without saved state, the
		// arguments start a list that holds only the placeholder.
		if (savedInstanceState != null) {
			picDir = new File(savedInstanceState.getString(KEY_PIC_DIR_PATH));
			metaData = savedInstanceState.getParcelableArrayList(KEY_META_DATA);
			pictures = savedInstanceState.getParcelableArrayList(KEY_PICTURES);
			String cameraPath = savedInstanceState.getString(KEY_CAMERA_FILE);
			if (cameraPath != null) {
				file = new File(cameraPath);
			}
		} else {
			picDir = new File(args.getString(KEY_PIC_DIR_PATH));
			metaData = args.getParcelableArrayList(KEY_META_DATA);
			pictures = new ArrayList<Picture>();
			// The null-file placeholder makes the adapter draw the add icon and gives an empty
			// image id.
			pictures.add(new Picture(null, null));
		}

		try {
			// A failure on any key, even after both counts were parsed, resets both counts to 1;
			// title keeps whatever was assigned before the failure.
			JSONObject object = new JSONObject(getTemplateInfo().getJson());
			minPicNum = object.getInt("minPicNum");
			maxPicNum = object.getInt("maxPicNum");
			title = object.getString("title");
		} catch (Exception e) {
			DebugLog.e(TAG, "onCreate()", e);
			minPicNum = 1;
			maxPicNum = 1;
		}

	}

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
		Context context = getActivity();

		ScrollView scrollView = new ScrollView(context);

		addContentView(scrollView);
		setTitleText(title);

		// main layout
		relativeLayout = new RelativeLayout(context);
		scrollView.addView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// 图像统计
		textView = new TextView(context);
		textView.setTextSize(17f);
		textView.setTextColor(Color.BLACK);
		textView.setId(ID_ADD_GROUP_IMAGE_INFO);
		// Needs textView created and pictures set, so it must stay after both.
		showCount();
		int padding1 = UIUtil.dip2px(context, 20);
		int padding2 = UIUtil.dip2px(context, 30);
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp4.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp4.leftMargin = padding1;
		lp4.rightMargin = padding1;
		lp4.topMargin = padding2;
		lp4.bottomMargin = padding2;
		relativeLayout.addView(textView, lp4);

		// 图像列表
		gridView = new GridView(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				//如果不设置此属性，则GridView无法全部显示出来
				int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);
				super.onMeasure(widthMeasureSpec, heightSpec);
			}
		};
		gridView.setId(ID_IMAGE_LIST);
		gridView.setNumColumns(3);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setGravity(Gravity.CENTER);
		this.spacing = UIUtil.dip2px(context, 20);
		gridView.setHorizontalSpacing(spacing);
		gridView.setVerticalSpacing(spacing);
		ImageAdapter imageAdapter = new ImageAdapter(pictures, spacing);
		// The adapter's getCount returns this explicit count, not the list size, so the count must
		// be set before the adapter is attached.
		imageAdapter.setItemCount(pictures.size());
		gridView.setAdapter(imageAdapter);
		gridView.setOnItemClickListener(this);

		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.BELOW, ID_ADD_GROUP_IMAGE_INFO);
		lp3.leftMargin = padding1;
		lp3.rightMargin = padding1;
		lp3.topMargin = padding2;
		lp3.bottomMargin = padding2;
		relativeLayout.addView(gridView, lp3);

		// 限制
		textView2 = new TextView(context);
		// The id 153 is also passed to addActionButtons, which positions the action buttons
		// relative to this label.
		textView2.setId(153);
		textView2.setTextSize(17f);
		textView2.setTextColor(Color.BLACK);
		textView2.setText(MessageFormat.format(STR_ADD_GROUP_INFO, minPicNum, maxPicNum));
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 200);
		lp2.addRule(RelativeLayout.BELOW, ID_IMAGE_LIST);
		lp2.leftMargin = padding1;
		lp2.rightMargin = padding1;
		lp2.topMargin = padding2;
		lp2.bottomMargin = padding2;
		relativeLayout.addView(textView2, lp2);

		addActionButtons(relativeLayout, 153, getTemplateInfo());

		return rootView;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int imageSize = pictures.size();
		// The placeholder sits at index size-1. With max 3 and two photos, size is 3, so tapping
		// position 2 opens the chooser. At size 4 (max reached) the placeholder is hidden, and the
		// size check keeps the chooser closed.
		if ((position == imageSize - 1) && (imageSize != this.maxPicNum + 1)) {// 如果选中了“添加”按钮，并且图片没有达到最大限制
			showPop(getActivity());
		} else {
			PreviewImageFragment fragment = new PreviewImageFragment();
			Bundle args = new Bundle();
			args.putSerializable("userInfo", getUserInfo());
			args.putSerializable("taskInfo", getTaskInfo());
			args.putParcelableArrayList(KEY_PICTURES, pictures);
			// The preview gets the whole list, placeholder included, and a 1-based start index.
			args.putInt(KEY_INIT_INDEX, position + 1);
			fragment.setArguments(args);
			addFragment(fragment);
		}
	}

	@Override
	protected boolean checkAction(ActionInfo actionInfo) {
		// The size includes the placeholder, so size < min+1 means fewer than min real photos.
		if (pictures.size() < minPicNum + 1) {
			showToast("您至少需要" + minPicNum + "张图片");
			return false;
		} else {
			return super.checkAction(actionInfo);
		}
	}

	@Override
	protected void doAction(ActionInfo actionInfo) {
		super.doAction(actionInfo);
		IAction<Picture> action = getAction(actionInfo);
		if (action != null) {
			// The action receives the list with the placeholder still at its end.
			action.execute(getUserInfo(), getTaskInfo(), getTemplateInfo(), pictures, this);
		}
	}

	/**
	 * 显示选择图像的菜单窗
	 * 
	 * @param activity
	 */
	private final void showPop(final Activity activity) {
		// The dialog is built once and reused; its listeners keep the activity from the first
		// call.
		if (popup == null) {
			popup = new ImageChooseDialog(activity);
			popup.setOnOpenCameraClick(new ImageChooseDialog.OnOpenCameraClick() {
				public void onClick() {
					// The camera writes to a file named by the current millisecond in external
					// storage; onActivityResult renames it into picDir.
					file = new File(Environments.getInstance().getExternalStorageDirectory(),
							new Date().getTime() + ".jpg");
					boolean isSucceed = LauncherManager.startCamera(activity, REQUESTCODE_CAMERA, Uri.fromFile(file));
					if (!isSucceed) {
						showToast("暂未授权");
					}
					popup.dismiss();
				}
			});
			popup.setOnPickImageClick(new ImageChooseDialog.OnPickImageClick() {
				public void onClick() {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					// Started on the activity with REQUESTCODE_PICK_PIC; onActivityResult matches
					// the result by this code.
					activity.startActivityForResult(intent, REQUESTCODE_PICK_PIC);
					popup.dismiss();
				}
			});
		}
		popup.show(Gravity.CENTER, 0, 0, 0L);
	}

	/**
	 * Builds userId_taskId_series_group_index_millis. For example, user "u1", task "t9", series 3,
	 * group "g" and index 2 give "u1_t9_0003_g_0002_" followed by the current time, so two calls
	 * made at different milliseconds differ.
	 */
	private static String makeImageId(UserInfo userInfo, TaskInfo taskInfo, String groupId, int index) {
		StringBuilder sb = new StringBuilder();
		sb.append(userInfo.getUserId()).append("_").append(taskInfo.getTaskId()).append("_")
				.append(DECIMAL_FORMAT.format(taskInfo.getSeriesNumber())).append("_").append(groupId).append("_")
				.append(DECIMAL_FORMAT.format(index)).append("_").append(System.currentTimeMillis());
		return sb.toString();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Uses the directory name as the group id. The size counts the placeholder, so with
			// two photos the new photo gets index 3, its 1-based position.
			String imgId = makeImageId(getUserInfo(), getTaskInfo(), picDir.getName(), pictures.size());
			boolean isSuccess = false;
			File newFile = new File(picDir, imgId + ".jpg");
			Picture picture = new Picture(newFile, metaData);

			if (requestCode == REQUESTCODE_CAMERA) {// 从摄像头拍摄的图片
				// If the rename fails, a toast is shown and the list stays unchanged.
				isSuccess = file.renameTo(newFile);
				if (!isSuccess) {
					showToast(R.string.image_pictures_failed);
				}
			} else if (requestCode == REQUESTCODE_PICK_PIC) {// 从相册中选取的图片
				try {
					// The picked content is copied through the content resolver into newFile;
					// isSuccess turns true only after the copy returns.
					InputStream in = MyApp.getApp().getContentResolver().openInputStream(data.getData());
					IOUtil.writeFile(in, newFile);
					isSuccess = true;
					in.close();
				} catch (FileNotFoundException e) {
					DebugLog.e(getTag(), "", e);
					showToast(R.string.image_select_images_not_exist);
				} catch (IOException e) {
					DebugLog.e(getTag(), "", e);
				}
			}
			if (isSuccess) {
				// The placeholder is taken off, the new photo appended, and the placeholder put
				// back, so it stays last.
				Picture addPicture = pictures.remove(pictures.size() - 1);
				pictures.add(picture);
				pictures.add(addPicture);
				handleResult();
			}
		}

	}

	@Override
	protected void onFragmentResult(Bundle bundle) {
		super.onFragmentResult(bundle);
		boolean isRemoved = bundle.getBoolean("isRemoved");
		if (isRemoved) {
			ArrayList<Picture> newPictures = new ArrayList<PictureTemplate.Picture>();
			// The preview's returned list is expected to end with its own placeholder, which the
			// loop skips.
			ArrayList<Picture> returnPictures = bundle.getParcelableArrayList(KEY_PICTURES);
			for (int i = 0; i < returnPictures.size() - 1; i++) {
				// Each photo gets the id for its 1-based position i+1. When the stored id differs,
				// the file is renamed in its own directory and rebuilt with this template's
				// metaData. If the rename fails, the old Picture is kept.
				String imgId = makeImageId(getUserInfo(), getTaskInfo(), picDir.getName(), i + 1);
				Picture picture = returnPictures.get(i);
				if (!picture.getImgId().equals(imgId)) {
					File file = picture.getPicFile();
					File newFile = new File(file.getParentFile(), imgId + ".jpg");
					boolean isSucceed = file.renameTo(newFile);
					if (isSucceed) {
						file.delete();
						newPictures.add(new Picture(newFile, metaData));
					} else {
						newPictures.add(picture);
					}
				} else {
					newPictures.add(picture);
				}
			}
			// A fresh placeholder restores the rule that the list ends with it.
			newPictures.add(new Picture(null, null));
			pictures = newPictures;
			handleResult();
		}
	}
	
	/**
	 * Sets the visible cell count from the list size. With min 1 and max 3: size 4 shows 3 cells,
	 * hides the placeholder and the limit text; size 3 shows 3 cells including the placeholder;
	 * size 1 shows only the placeholder and the limit text.
	 */
	private void handleResult(){
		canAddMore = true;
		ImageAdapter imageAdapter = (ImageAdapter) gridView.getAdapter();
		int imageSize = pictures.size();
		if (imageSize > minPicNum) {
			if (imageSize == this.maxPicNum + 1) {
				imageAdapter.setItemCount(imageSize - 1);
				canAddMore = false;
			} else {
				imageAdapter.setItemCount(imageSize);
			}
			textView2.setVisibility(View.GONE);
		} else {
			textView2.setVisibility(View.VISIBLE);
			imageAdapter.setItemCount(imageSize);
		}
		imageAdapter.setItems(pictures);
		if (canAddMore && layoutListenerGrid != gridView) {
			layoutListenerGrid = gridView;
			// After each layout, while more can be added, this resets the grid's last child to the
			// add icon; that child is the placeholder cell.
			gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					if (canAddMore) {
						ImageView view = (ImageView) gridView.getChildAt(gridView.getChildCount() - 1);
						view.setImageResource(R.drawable.addimge_add);
					}
				}
			});
		}
		showCount();
	}
	
	private void showCount(){
		String pattern = MyApp.getApp().getResources().getString(R.string.image_group_statistics);
		// The pattern receives 1, 1 and the real photo count, which is the size minus the
		// placeholder.
		String text = MessageFormat.format(pattern, 1, 1,
				pictures.size() - 1);
		textView.setText(text);
	}
	
	/**
	 * One collected image plus its metadata list; a null file marks the add placeholder.
	 */
	public static final class Picture implements Item, Parcelable{
		public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>(){
			public Picture createFromParcel(Parcel in) {
				// Reads the file and then the list, in the order writeToParcel writes them.
				return new Picture((File)in.readSerializable(),in.readArrayList(KV.class.getClassLoader()));
			}
			public Picture[] newArray(int len) {
				return new Picture[len];
			}
		};
		
		private ArrayList<KV> metaData;
		private File picFile;

		public Picture(File picFile, ArrayList<KV> metaData) {
			this.metaData = metaData;
			setPicFile(picFile);
		}
		
		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeSerializable(picFile);
			dest.writeList(metaData);
		}
		
		/**
		 * True for the placeholder and for any picture whose file no longer exists.
		 */
		public boolean isUploaded() {
			return picFile == null || !picFile.exists();
		}

		/**
		 * Returns the name before the first dot: "abc.jpg" gives "abc". A null file, a name
		 * without a dot, or a name starting with a dot gives "".
		 */
		public String getImgId() {
			if (picFile != null) {
				String name = picFile.getName();
				int i = name.indexOf('.');
				if (i > 0) {
					return name.substring(0, i);
				}
			}
			return "";
		}

		public ArrayList<KV> getMetaData() {
			return metaData;
		}

		public File getPicFile() {
			return picFile;
		}

		public void setPicFile(File picFile) {
			this.picFile = picFile;
		}

		@Override
		public String toString() {
			return "Picture [picFile=" + picFile + "]";
		}
	}
	
	/**
	 * Keeps the visible count apart from the list size, so the trailing placeholder can be hidden
	 * without changing the list.
	 */
	private final static class ImageAdapter extends ItemAdapter<PictureTemplate.Picture> {

		private DisplayImageOptions options;
		private AbsListView.LayoutParams lp;
		private int itemCount;

		public ImageAdapter(List<Picture> images, int spacing) {
			super(images);
			int screentWidth = Environments.getInstance().getScreenWidth();
			// Square cells of a third of the screen minus two spacings: a 1080 px screen with 60
			// px spacing gives 360 - 120 = 240 px.
			int width = (screentWidth / 3) - spacing * 2;
			lp = new AbsListView.LayoutParams(width, width);
			// Shows the logo when a URI is empty or the load fails.
			options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_logo)
					.showImageOnFail(R.drawable.ic_logo).build();
		}

		public int getCount() {
			return itemCount;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			ImageView view;
			if (convertView == null) {
				view = new ImageView(context);
				view.setLayoutParams(lp);
			} else {
				view = (ImageView) convertView;
				// A recycled view is cleared so it does not show its previous image while the new
				// one loads.
				view.setImageDrawable(null);
			}
			Uri uri = null;

			try {
				// If reading the item fails, the error is logged, uri stays null and the add icon
				// is drawn.
				File picFile = getItem(position).picFile;
				if (picFile != null) {
					uri = Uri.fromFile(picFile);
				}
			} catch (Exception e) {
				DebugLog.e("", "getView()", e);
			}

			try {
				if (uri == null) {
					view.setImageResource(R.drawable.addimge_add);
				} else {
					ImageLoader.getInstance().displayImage(uri.toString(), view, options);
				}
			} catch (Exception e) {
				DebugLog.e("ImageAdapter", "getView()", e);
			}

			return view;
		}

		public void setItemCount(int itemCount) {
			this.itemCount = itemCount;
		}
	}

}
