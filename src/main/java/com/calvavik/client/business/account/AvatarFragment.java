/*
 * Uploads a new avatar for the user. The first click builds an ImageChooseDialog that offers two
 * sources. The camera writes into a fresh file in the storage root. The picker returns a content
 * URI. onActivityResult picks the URI for the matching request code and reads the whole image into
 * memory through the content resolver. upload() then sends it as Base64 under "avatar" to
 * UrlConfig.AVATAR. The callback posts MSG_UPLOADED with the bytes or null, and handleMessage
 * shows the picture or a failure toast.
 */
package com.calvavik.client.business.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.dialog.ImageChooseDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.IOUtil;
import com.calvavik.client.framework.util.LauncherManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Shows the user's avatar; a picture taken or picked through ImageChooseDialog is uploaded as the
 * new one.
 */
public class AvatarFragment extends BaseFragment implements OnClickListener {
	private static final String TAG = AvatarFragment.class.getSimpleName();

	/**
	 * The request codes tell onActivityResult which source produced a result.
	 */
	private static final int REQUESTCODE_CAMERA = 200;
	private static final int REQUESTCODE_PICK_PIC = 201;
	/**
	 * Its obj holds the uploaded bytes on success and null on failure.
	 */
	private static final int MSG_UPLOADED = 10;

	private ImageView avatar;
	private ImageChooseDialog popup;
	/**
	 * The camera result is read from this file, not from the returned intent.
	 */
	private File cameraFile;

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout root = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(inflater.inflate(R.layout.avatar, root, false));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.individual_avatar);
		avatar = (ImageView) findViewById(R.id.avatar_image);
		findViewById(R.id.avatar_choose).setOnClickListener(this);
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		// The image is loaded only for a non-empty URL. Otherwise the layout's own image stays.
		if (userInfo != null && !TextUtils.isEmpty(userInfo.getAvatar())) {
			ImageLoader.getInstance().displayImage(userInfo.getAvatar(), avatar);
		}
	}

	@Override
	public void onClick(View v) {
		final Activity activity = getActivity();
		// The dialog and its two listeners are built on the first click and reused after that.
		if (popup == null) {
			popup = new ImageChooseDialog(activity);
			popup.setOnOpenCameraClick(new ImageChooseDialog.OnOpenCameraClick() {
				public void onClick() {
					// Each camera choice makes a new file named by the current time in
					// milliseconds.
					cameraFile = new File(Environments.getInstance().getExternalStorageDirectory(),
							System.currentTimeMillis() + ".jpg");
					// When no camera app could be started, the user gets the failure toast and no
					// result follows.
					if (!LauncherManager.startCamera(activity, REQUESTCODE_CAMERA, Uri.fromFile(cameraFile))) {
						showToast(R.string.avatarFragment_upload_avatar_fail);
					}
					popup.dismiss();
				}
			});
			popup.setOnPickImageClick(new ImageChooseDialog.OnPickImageClick() {
				public void onClick() {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					activity.startActivityForResult(intent, REQUESTCODE_PICK_PIC);
					popup.dismiss();
				}
			});
		}
		popup.show(Gravity.CENTER, 0, 0, 0L);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick or capture does nothing.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		Uri uri = null;
		// A camera result needs cameraFile; when that field is null the result is dropped.
		if (requestCode == REQUESTCODE_CAMERA && cameraFile != null) {
			uri = Uri.fromFile(cameraFile);
		} else if (requestCode == REQUESTCODE_PICK_PIC && data != null) {
			uri = data.getData();
		}
		if (uri == null) {
			return;
		}
		try {
			// The content resolver opens both file and content URIs, so both sources use one path.
			InputStream in = MyApp.getApp().getContentResolver().openInputStream(uri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				IOUtil.copy(in, out);
			} finally {
				// The stream is closed even when copying fails. The exception then reaches the
				// catch and shows the failure toast.
				in.close();
			}
			upload(out.toByteArray());
		} catch (Exception e) {
			DebugLog.e(TAG, "onActivityResult()", e);
			showToast(R.string.avatarFragment_upload_avatar_fail);
		}
	}

	private void upload(final byte[] image) throws Exception {
		JSONObject body = new JSONObject();
		// NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON string.
		body.put("avatar", Base64.encodeToString(image, Base64.NO_WRAP));
		RequestServerManager.asyncRequest(0, new RequestChangeUserInfo(UrlConfig.AVATAR, body),
				new RequestFinishCallback<UserInfo>() {
					@Override
					public void onFinish(UserInfo result) {
						if (result.isSuccessful()) {
							UserManager.getInstance().onUserInfo(result);
						}
						// On success the bytes that were sent are passed on, so the view shows the
						// new avatar without loading it again.
						postMessage(MSG_UPLOADED, result.isSuccessful() ? image : null);
					}
				});
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Views are touched only while the fragment is alive.
		if (msg.what == MSG_UPLOADED && !isFinished()) {
			byte[] image = (byte[]) msg.obj;
			if (image == null) {
				showToast(R.string.avatarFragment_upload_avatar_fail);
			} else {
				avatar.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
				showToast(R.string.succeed);
			}
		}
		return super.handleMessage(msg);
	}
}
