/*
 * onCreate reads the launch extras, loads the image paths into images, and builds the bar and grid
 * in code. When the camera tile is shown, the grid adapter puts it at position 0 and shifts every
 * image down by one. Taps go through onPick: the camera tile starts a capture into a new file
 * under the app's pictures folder, and that path comes back through onActivityResult; an image tap
 * either finishes at once or adds the image to or removes it from picked. finishWith is the one
 * place that sets a result, and when cropping was asked it replaces each path in place with crop's
 * output. In multi mode a pick beyond maxPick is ignored, and a tap on a picked image unpicks it.
 */
package com.wq.photo.widget;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the com.wq.photo image picker's screen (the library can't be had here): a grid of the
 * device's images from MediaStore, newest first, with a camera tile when asked. A tap picks one
 * image in single mode, or marks up to the maximum in multi mode (the confirm button returns them). With crop
 * asked, each picked image is written again with the uCrop options' format and quality, cut to a
 * centred square for a square crop. The paths go back in the "data" extra.
 */
public final class PickPhotoActivity extends Activity {
	private static final String TAG = "PickPhotoActivity";
	private static final int REQUEST_CAMERA = 1;

	private final List<String> images = new ArrayList<String>();
	private final ArrayList<String> picked = new ArrayList<String>();
	private boolean camera;
	private boolean single;
	private int maxPick;
	private int accent;
	private File photo;
	private TextView title;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		camera = intent.getBooleanExtra(PickConfig.EXTRA_NEED_CAMERA, false);
		single = intent.getIntExtra(PickConfig.EXTRA_PICK_MODE, PickConfig.MODE_SINGLE_PICK) == PickConfig.MODE_SINGLE_PICK;
		maxPick = single ? 1 : Math.max(intent.getIntExtra(PickConfig.EXTRA_MAX_PICK, 9), 1);
		accent = intent.getIntExtra(PickConfig.EXTRA_STATUSBAR_COLOR, Color.DKGRAY);
		getWindow().setStatusBarColor(accent);
		loadImages();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		bar.setBackgroundColor(intent.getIntExtra(PickConfig.EXTRA_ACTIONBAR_COLOR, Color.GRAY));
		bar.setGravity(Gravity.CENTER_VERTICAL);
		title = new TextView(this);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setPadding(24, 24, 24, 24);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if (!single) {
			Button ok = new Button(this);
			ok.setText("确定");
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWith(picked);
				}
			});
			bar.addView(ok);
		}
		root.addView(bar);

		final int span = Math.max(getIntent().getIntExtra(PickConfig.EXTRA_SPAN_COUNT, 3), 1);
		final int side = getResources().getDisplayMetrics().widthPixels / span;
		GridView grid = new GridView(this);
		grid.setNumColumns(span);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return images.size() + (camera ? 1 : 0);
			}

			@Override
			public Object getItem(int position) {
				return camera && position == 0 ? null : images.get(position - (camera ? 1 : 0));
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String path = (String) getItem(position);
				if (path == null) {
					TextView tile = new TextView(PickPhotoActivity.this);
					tile.setText("拍照");
					tile.setGravity(Gravity.CENTER);
					tile.setTextColor(Color.WHITE);
					tile.setBackgroundColor(Color.DKGRAY);
					tile.setLayoutParams(new AbsListView.LayoutParams(side, side));
					return tile;
				}
				ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PickPhotoActivity.this);
				image.setLayoutParams(new AbsListView.LayoutParams(side, side));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setPadding(6, 6, 6, 6);
				image.setBackgroundColor(picked.contains(path) ? accent : Color.TRANSPARENT);
				Glide.with(PickPhotoActivity.this).load(new File(path)).into(image);
				return image;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPick((String) adapter.getItem(position));
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		showCount();
	}

	private void loadImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).isFile()) {
					images.add(path);
				}
			}
		} finally {
			cursor.close();
		}
	}

	private void onPick(String path) {
		if (path == null) {
			File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
			Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(capture, REQUEST_CAMERA);
		} else if (single) {
			ArrayList<String> one = new ArrayList<String>();
			one.add(path);
			finishWith(one);
		} else {
			if (!picked.remove(path) && picked.size() < maxPick) {
				picked.add(path);
			}
			adapter.notifyDataSetChanged();
			showCount();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && photo != null && photo.isFile()) {
			ArrayList<String> one = new ArrayList<String>();
			one.add(photo.getAbsolutePath());
			finishWith(one);
		}
	}

	private void showCount() {
		title.setText(single ? "选择图片" : "已选 " + picked.size() + "/" + maxPick);
	}

	private void finishWith(ArrayList<String> paths) {
		if (getIntent().getBooleanExtra(PickConfig.EXTRA_NEED_CROP, false)) {
			for (int i = 0; i < paths.size(); i++) {
				paths.set(i, crop(paths.get(i)));
			}
		}
		setResult(RESULT_OK, new Intent().putStringArrayListExtra("data", paths));
		finish();
	}

	/** The cropped copy's path, or the image's own when it can't be read or written. */
	private String crop(String path) {
		Bundle options = getIntent().getBundleExtra(PickConfig.EXTRA_CROP_OPTIONS);
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		int quality = 90;
		if (options != null) {
			format = Bitmap.CompressFormat.valueOf(options.getString(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME, format.name()));
			quality = options.getInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, quality);
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return path;
		}
		if (getIntent().getBooleanExtra(PickConfig.EXTRA_SQUARE_CROP, false)) {
			int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
			bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		}
		File out = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + "_" + new File(path).getName());
		OutputStream os = null;
		try {
			os = new FileOutputStream(out);
			bitmap.compress(format, quality, os);
			return out.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "crop " + path, e);
			return path;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.e(TAG, "crop " + path, e);
				}
			}
		}
	}
}
